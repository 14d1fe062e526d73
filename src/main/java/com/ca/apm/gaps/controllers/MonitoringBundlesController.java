/*
 * Serves the monitoring bundle catalogue over REST and works out which bundles apply to a given
 * monitoring target. At startup the catalogue is read once from a classpath JSON file into a
 * shared array. Every lookup filters that array by each bundle's targetType monitor label, and the
 * applicability check also requires all of a bundle's monitor labels to be present on the target.
 * Responses are rendered by a second Gson instance that uses the label serializer.
 */
package com.ca.apm.gaps.controllers;

import com.ca.apm.gaps.Utils;
import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.models.MonitoringBundle;
import com.ca.apm.gaps.serializers.BundleDeserializer;
import com.ca.apm.gaps.serializers.LabelSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/atc/gaps/monitoring-bundles")
public class MonitoringBundlesController {

  private static final Logger logger = LoggerFactory.getLogger(MonitoringBundlesController.class);

  private static final String BUNDLES_FILE = "monitoring-bundles.json";
  MonitoringBundle[] bundles;

  MonitoringBundle[] emptyBundles = new MonitoringBundle[] {};

  Gson gson;
  
  @PostConstruct
  public void init() {
    
    // The deserializer is registered for the array type itself, so it handles the whole catalogue
    // rather than single bundles.
    Type collectionType = new TypeToken<MonitoringBundle[]>() {}.getType();
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(collectionType, new BundleDeserializer());
    gson = gsonBuilder.create();
    

    try {
      String json = Utils.readFile(BUNDLES_FILE);
      bundles = gson.fromJson(json, collectionType);
    } catch (Exception e) {
      // A missing or unreadable file is only logged; startup continues and bundles stays unset.
      logger.error(e.getMessage(), e);
    }
    
    // serializer used for the responses
    gsonBuilder = new GsonBuilder();
    // This replaces the reading instance, so it must come after the catalogue has been parsed.
    gsonBuilder.registerTypeAdapter(Label.class, new LabelSerializer());
    gson = gsonBuilder.create();

  }

  @GetMapping(produces = "application/json")
  public ResponseEntity<String> getBundles(@RequestParam(required = false) String type) {

    // Without a type query parameter the whole catalogue is returned; otherwise only the bundles
    // for that target type.
    MonitoringBundle[] b = type == null ? bundles : getMonitoringBundleOfType(type);

    String json = gson.toJson(b);

    return ResponseEntity.ok(json);
  }

  
  /** Look at the labels of the monitors to find the bundles of provided type.
   * e.g. looks for labelKey: targetType, (case-insensitive) value: host
   * */
  public MonitoringBundle[] getMonitoringBundleOfType(String type) {
    try {
      // Example: type=host becomes HOST; an unknown name makes valueOf throw, which yields an
      // empty array.
      return getMonitoringBundleOfType(MonitoringTarget.MonitoringTargetType.valueOf(type.toUpperCase()));
    } catch (IllegalArgumentException e) {
      return emptyBundles;
    }
  }

  /** Look at the labels of the monitors to find the bundles of provided type.
   * e.g. looks for labelKey: targetType, (case-insensitive) value: host
   * */
  public MonitoringBundle[] getMonitoringBundleOfType(MonitoringTarget.MonitoringTargetType type) {
    if(type == null)
      return emptyBundles;

    // Filters a copy of the catalogue, and toArray on the zero-length array allocates a new
    // result, so this method never returns the catalogue array itself.
    return Arrays.stream(bundles.clone())
        .filter(b -> Arrays.stream(b.getMonitors())
            .anyMatch(label -> label.getKey().equals("targetType")
                && label.getValue().equalsIgnoreCase(type.name())))
        .collect(Collectors.toList())
        .toArray(emptyBundles);
  }

  /** Bundles of the provided type keyed by their lower-cased name. */
  public Map<String,MonitoringBundle> getMonitoringBundleAsMap(MonitoringTarget.MonitoringTargetType type) {
   
    // Bundles whose names differ only in case share one key, and the later one in catalogue order
    // wins.
    Map<String,MonitoringBundle> bundleMap = new HashMap<>();
    
    Arrays.stream(getMonitoringBundleOfType(type))
        .forEach(bundle -> bundleMap.put(bundle.getName().toLowerCase(), bundle))
        ;
    
    return bundleMap;
  }
  
  
  /** finds what bundles are applicable for given target as defined in this repository. */
  public Map<String,MonitoringBundle> getBundlesApplicableForTarget(MonitoringTarget target) {
    Map<String,MonitoringBundle> bundleMap = new HashMap<>();
    
    Arrays.stream(getMonitoringBundleOfType(target.getType()))
      .forEach(bundle -> {
        
        // Example: a HOST target labelled os=linux becomes {os=linux, targetType=host}. A bundle
        // whose monitors are targetType=host and os=linux is kept, while one that also requires
        // os=windows is not. Matching relies on Label equality.
        Set<Label> targetLabels = new HashSet<>(target.getLabels());
        targetLabels.add(BasicLabel.of("targetType", target.getType().name().toLowerCase()));
        
        if (targetLabels.containsAll(Arrays.asList(bundle.getMonitors())))
          bundleMap.put(bundle.getId().toLowerCase(), bundle);
        });

    logger.debug("list of bundles available for monitoring target {}: {}", target.getName(), bundleMap.keySet());
    return bundleMap;
  }

}
