/*
 * Looks up graph vertices whose attributes match given values, sending one GET request per execute
 * call. The constructor serializes the match map into the query string of the vertex URL, and it
 * prepares the headers and a Gson instance wired to AtcGraphDeserializer. execute sends the
 * request and returns the parsed attribute maps, or an empty Optional when nothing matches or
 * anything fails.
 */
package com.ca.apm.gaps.query.api;

import com.ca.apm.gaps.TenantInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class AtcGraphQuery {

    private static final Logger logger = LoggerFactory.getLogger(AtcGraphQuery.class);

    private static final String CONTAINER_QUERY_URL_UNFORMATTED = "%s/%s/apm/atc/api/vertex?q=(%s)";
    private static final String ATTRIBUTE_SERIALIZE_UNFORMATTED = "%s:%s";
    private static final String ATTRIBUTE_CONCAT_TOKEN = " AND ";

    private String authToken;
    private String graphUrl;

    private final Gson gson;

    /**
     * Exact type token for List<Map<String,String>>. The adapter is registered for this type and
     * fromJson in execute asks for it, which is what routes parsing through AtcGraphDeserializer.
     */
    private static Type collectionType = new TypeToken<List<Map<String, String>>>() {
    }.getType();

    private final RestTemplate restTemplate;
    private MultiValueMap<String, String> headers;

    AtcGraphQuery(TenantInfo tenant, RestTemplate restTemplate, String layer, String attrbuteName,
            String attrbuteValue) {
        this(tenant, restTemplate, layer, Collections.singletonMap(attrbuteName, attrbuteValue));
    }

    AtcGraphQuery(TenantInfo tenant, RestTemplate restTemplate, String layer,
            Map<String, String> attributesToMatch) {

        this.restTemplate = restTemplate;

        this.authToken = "Bearer " + tenant.getPublicApiToken();

        // The URL is fixed at construction: the agent manager URL, the tenant id, then the
        // serialized match inside q=(...); for example, {hostname: web-1} gives
        // ...vertex?q=(hostname:web\-1).
        this.graphUrl = String.format(CONTAINER_QUERY_URL_UNFORMATTED,
                tenant.getAgentManagerUrl(),
                tenant.getTenantId(),
                serialize(attributesToMatch));

        // onboard attribute deserializer for gson
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(collectionType, new AtcGraphDeserializer());
        gson = gsonBuilder.create();

        headers = new LinkedMultiValueMap<>();
        headers.add("Content-Type", "application/json");
        headers.add("Authorization", authToken);
        headers.add("Connection", "close");

    }

    public Optional<List<Map<String, String>>> execute() {

        logger.debug("DXAPM atc graph query {}", graphUrl);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        try {

            ResponseEntity<String> response = this.restTemplate.exchange(graphUrl, HttpMethod.GET, entity, String.class);

            logger.debug("DXAPM atc graph query response : {}", response.getBody());
            List<Map<String, String>> attributeBags = gson.fromJson(response.getBody(), collectionType);
            // An empty list and a failure both map to Optional.empty, so callers cannot tell no
            // match from an error.
            return attributeBags.isEmpty() ? Optional.empty() : Optional.of(attributeBags);

        } catch (Exception e) {
            // Any exception from the request or from parsing ends here; the stack trace goes only
            // to the debug log.
            logger.error("DXAPM atc graph query failed: " + e.getMessage());
            logger.debug(e.getMessage(), e);
            return Optional.empty();
        }
    }

    private String serialize(Map<String, String> attributes) {
        StringBuilder builder = new StringBuilder();

        // Entries become key:value pairs joined by " AND " in the map's iteration order; an empty
        // map gives an empty string and so q=().
        if (!attributes.isEmpty()) {

            Iterator<Map.Entry<String, String>> iter = attributes.entrySet().iterator();
            Map.Entry<String, String> entry = iter.next();
            builder.append(String.format(ATTRIBUTE_SERIALIZE_UNFORMATTED, entry.getKey(), escapeSpecialChars(entry.getValue())));

            while (iter.hasNext()) {
                builder.append(ATTRIBUTE_CONCAT_TOKEN);
                entry = iter.next();
                builder.append(String.format(ATTRIBUTE_SERIALIZE_UNFORMATTED, entry.getKey(), escapeSpecialChars(entry.getValue())));
            }
        }

        return builder.toString();
    }

    public static String escapeSpecialChars(String value) {

        return escapeSpecialCharsSimple(value);

    }

    // TODO: this escaping is incomplete
    private static String escapeSpecialCharsSimple(String value) {
        String[] specials = new String[] { "+", "-", " "};
        for (String ch: specials) {
            // Each +, - or space gets a backslash in front of it, so "a b+c" becomes "a\ b\+c".
            // The added backslash is not in the list, so nothing is escaped twice, and a null
            // value throws NullPointerException.
            value = value.replace(ch,  "\\" + ch);
        }
        return value;

    }
}
