package com.ca.apm.gaps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class Utils {

  /**
   * Get input stream from the classpath resources.
   */
  public static InputStream getAsStream(String resourcePath) {
    return Utils.class.getResourceAsStream(resourcePath);
  }

  /** Read the file content from the classpath resources as String.
   * 
   * @return content of the file as String.
   */
  public static String readFile(String resourcePath) throws IOException {

    if (!resourcePath.startsWith("/")) {
      resourcePath = "/" + resourcePath;
    }

    try (InputStream in = getAsStream(resourcePath)) {
      return IOUtils.toString(in, StandardCharsets.UTF_8.name());
    }
  }

  /** If the url contains :// parse beyond that */
  public static String getAPMGatewayFromURL(String url) {

    String hostport = null;

    if (url != null && !url.isEmpty() && url.length() > 3 && url.contains("://")) {
      int protocolSeperator = url.indexOf("://");
      hostport = url.substring(protocolSeperator + 3);
    }

    return hostport;
  }

  /**
   * Returns true if value is not null and not empty
   * */
  public static boolean isValid(String value) {
    return value != null && !value.isEmpty();
  }

}
