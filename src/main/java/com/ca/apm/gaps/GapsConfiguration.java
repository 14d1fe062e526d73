/*
 * Spring configuration that supplies four on/off feature flags read from properties and a
 * RestTemplate bean that other components can inject.
 */
package com.ca.apm.gaps;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class GapsConfiguration {

  /**
   * Each flag falls back to true when its property is absent, so every feature stays on unless it
   * is explicitly disabled.
   */
  @Value("${gaps.discovery.host.enabled:true}")
  public boolean hostDicoveryEnabled;

  @Value("${gaps.discovery.container.enabled:true}")
  public boolean containerDicoveryEnabled;

  @Value("${gaps.notifications.elasticStore.enabled:true}")
  public boolean elasticStoreIngestionEnabled;

  @Value("${gaps.notifications.atc.enabled:true}")
  public boolean atcVertexUpdateEnabled;

  @Bean
  public RestTemplate restTemplate() {
    return new RestTemplate();
  }

}
