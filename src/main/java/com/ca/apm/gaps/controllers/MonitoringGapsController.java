package com.ca.apm.gaps.controllers;

import com.ca.apm.gaps.api.BasicLabel;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.api.Utils;
import com.ca.apm.gaps.dao.MonitoringTargetDao;
import com.ca.apm.gaps.models.MonitoringBundle;
import com.ca.apm.gaps.models.MonitoringGap;
import com.ca.apm.gaps.serializers.LabelSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/{tenantId}/atc/gaps/monitoring-gaps/query")
public class MonitoringGapsController {

  private static final Logger logger = LoggerFactory.getLogger(MonitoringGapsController.class);

  private Gson shortFormatJson;
  private Gson longFormatJson;

  @Autowired
  MonitoringTargetDao monitoringTargetDao;

  @Autowired
  MonitoringBundlesController bundlesRepo;

  @PostConstruct
  public void init() {

    GsonBuilder shortFormatbuilder = new GsonBuilder();
    shortFormatbuilder.registerTypeAdapter(MonitoringTarget.class, new TargetSerShort());
    shortFormatbuilder.registerTypeAdapter(MonitoringBundle.class, new BundleSerShort());
    shortFormatJson = shortFormatbuilder.create();

    GsonBuilder detailedFormatBuilder = new GsonBuilder();
    detailedFormatBuilder.registerTypeAdapter(MonitoringTarget.class, new TargetSerShort());
    detailedFormatBuilder.registerTypeAdapter(Label.class, new LabelSerializer());

    longFormatJson = detailedFormatBuilder.create();
  }



  /**
   * @param params if a host, container or agent identifier is present, the response will contain
   * gaps for that particular target; if empty, gaps for all root targets of the tenant are returned.
   * @return the identified monitoring gaps as json, or an empty string if the target was not found.
   *         */
  @PostMapping(produces = "application/json")
  public ResponseEntity<String> findGap(@PathVariable String tenantId, @RequestBody(required = false) Map<String, String> params,
      @RequestParam(defaultValue = "false", name = "details") Boolean details,
      @RequestParam(defaultValue = "false", name = "exclusive") Boolean exclusive) {

    logger.debug("received gaps query for tenant {} : {}", tenantId, params);

    if (params == null || params.isEmpty())
      return ResponseEntity.ok(findTenantGaps(tenantId, details,  exclusive));
    
    boolean shortFormat = !details;

    String hostId = params.get("hostId");
    String containerId = params.get("containerId");
    String agentId = params.get("agentId");

    // ensure that the hostId and containerId are prefixed by type.
    String prefix = MonitoringTarget.MonitoringTargetType.HOST.name().toLowerCase();
    if (hostId != null && !hostId.startsWith(prefix))
      hostId = Utils.createId(prefix, hostId);

    prefix = MonitoringTarget.MonitoringTargetType.CONTAINER.name().toLowerCase();
    if (containerId != null && !containerId.startsWith(prefix))
      containerId = Utils.createId(prefix, containerId);


    Optional<MonitoringGap> mayBeGap = Optional.empty();

    if (hostId != null || containerId != null) {
      Optional<MonitoringTarget> hostOrContainerTarget = monitoringTargetDao.findRootTarget(tenantId,
          hostId == null ? containerId : hostId);

      if(hostOrContainerTarget.isPresent())
        mayBeGap = Optional.of(exclusive ? getOwnGaps(hostOrContainerTarget.get()): getAllGaps(hostOrContainerTarget.get()));

    } else if (agentId != null) {

      mayBeGap = getAgentGaps(tenantId, agentId, exclusive);
    }
    

    return ResponseEntity.ok(!mayBeGap.isPresent() ? "" : (shortFormat ? shortFormatJson : longFormatJson).toJson(mayBeGap.get()));
  }


  /** returns a json reflecting the gaps for all root targets of a tenant.
   *   exclusive can be used to show just the gaps of each root target without its children.
   * */
  private String findTenantGaps(String tenantId, boolean details, boolean exclusive) {
    
    boolean shortFormat = !details;

    List<MonitoringGap> tenantGaps = new ArrayList<>();

    for(MonitoringTarget target: monitoringTargetDao.getAllRootTargetsOfTenant(tenantId)) {
      tenantGaps.add(exclusive ? getOwnGaps(target) : getAllGaps(target));
    }

    return  shortFormat ? shortFormatJson.toJson(tenantGaps) : longFormatJson.toJson(tenantGaps);
  }

  /** Find the target that has a monitor with the given agentId or 
   * Optional.empty() if target with agentId does not exist 
   * */
  public Optional<MonitoringTarget> findAgentTarget(String tenantId, String agentId) {


    Optional<List<MonitoringTarget>> targets = findPathToAgentTarget(tenantId, agentId);
    return !targets.isPresent() ? Optional.empty() : Optional.of(targets.get().get(targets.get().size() - 1)) ;
  }

  /** Path from the root target down to the target of the agent; only the first matching root is searched. */
  private Optional<List<MonitoringTarget>>  findPathToAgentTarget(String tenantId, String agentId) {
    Optional<Collection<MonitoringTarget>> labelTargets =	monitoringTargetDao.findRootTargetOfLabel(tenantId,
        BasicLabel.of("agentId", agentId));

    if(labelTargets.isPresent() && !labelTargets.get().isEmpty()) {
      
      MonitoringTarget hostTarget = labelTargets.get().iterator().next();
      List<MonitoringTarget> parents = new ArrayList<>();

      if (findDescendantTargetWithLabel(
          BasicLabel.of("agentId", agentId), hostTarget, parents)) {
        return Optional.of(parents);
      }
    }
    
    return Optional.empty();
  }


  /** Depth-first search for a target having a monitor with the label; path holds the targets
   * from the start target to the found one.
   * @return true is descendant target is found */
  private boolean findDescendantTargetWithLabel(Label label, MonitoringTarget target,
      List<MonitoringTarget> path) {

    path.add(target);
    if (target.getMyMonitors().stream()
        .filter(m -> m.getLabels().stream().anyMatch(l -> l.equals(label))).findAny().isPresent()) {
      return true;
    }

    for (MonitoringTarget child : target.getChildTargets()) {
      if (findDescendantTargetWithLabel(label, child, path)) {
        return true;
      }
    }

    path.remove(path.size() - 1);
    return false;

  }

  /**
   * @param agentId find gaps for the target that it belongs to.
   * @return <b>gaps</b>-list of missing monitoring bundles in the agent tree, level by level.
   * An empty list if the agent is not found in any of the target trees.
   * */
  public List<MonitoringBundle> getAgentGapsAsList(String tenantId, String agentId, boolean exclusive) {

    Optional<MonitoringGap> mayBeGap = getAgentGaps(tenantId, agentId, exclusive);

    if (mayBeGap.isPresent()) {

      List<MonitoringBundle> combinedBundlesList = new ArrayList<>();

      Queue<MonitoringGap> gapsQueue = new ArrayDeque<>();

      gapsQueue.add(mayBeGap.get());
      while (!gapsQueue.isEmpty()) {
        int size = gapsQueue.size();
        while (size-- > 0) {

          MonitoringGap curentGap = gapsQueue.poll();

          combinedBundlesList.addAll(curentGap.getMissingBundles());

          // push new children gaps.
          gapsQueue.addAll(curentGap.getChildMonitoringGaps());

        }
      }

      return combinedBundlesList;
    } else {
      return Collections.emptyList();
    }

  }

  /** gets the gaps for the target that the agent is part of. */
  private Optional<MonitoringGap> getAgentGaps(String tenantId, String agentId, boolean exclusive) {

    Optional<List<MonitoringTarget>> targets = findPathToAgentTarget(tenantId, agentId);
    if(targets.isPresent()) {

      MonitoringTarget processTarget = targets.get().get(targets.get().size() - 1);

      return Optional.of(exclusive ? getOwnGaps(processTarget) : getAncestorAndMyGaps(targets.get()));
    }

    return Optional.empty();
  }

  private MonitoringGap getAncestorAndMyGaps(List<MonitoringTarget> targets) {
    return getAncestorAndMyGaps(targets, 0);
  }

  /** Own gaps of each ancestor on the path, and all gaps of the last target. */
  private MonitoringGap getAncestorAndMyGaps(List<MonitoringTarget> targets, int index) {

    if (index == targets.size() - 1)
      return getAllGaps(targets.get(index));

    MonitoringGap parentGap = getOwnGaps(targets.get(index));
    parentGap.getChildMonitoringGaps().add(getAncestorAndMyGaps(targets, index + 1));
    return parentGap;
  }

  /** gets all the gaps (the target + all descendants). */
  private MonitoringGap getAllGaps(MonitoringTarget target) {
    
    MonitoringGap myGap = getOwnGaps(target);
    
    for(MonitoringTarget child: target.getChildTargets()) {
      MonitoringGap childGap = getAllGaps(child);
      myGap.getChildMonitoringGaps().add(childGap);
    }
    
    return myGap;
  }

  /** Gets the missing bundles of this target only. */
  public MonitoringGap getOwnGaps(MonitoringTarget target) {
    
    return new MonitoringGap(target, findAndAddMissingBundles(target));

  }

  /** returns the list of bundles that are missing on this target given the labels for it. */
  public List<MonitoringBundle> findAndAddMissingBundles(MonitoringTarget target) {

    List<MonitoringBundle> bundles = new ArrayList<>();
    
    Map<String, MonitoringBundle> map = bundlesRepo.getBundlesApplicableForTarget(target);
    
    target.getMyMonitors().stream().forEach( monitor -> map.remove(monitor.getBundleId()));
    
    bundles.addAll(map.values());

    return bundles;
  }



  private class GapSerShort implements JsonSerializer<MonitoringGap> {

    /**
     * output: target "id", "name" and "gaps" as list of missing bundle names.
     * */

    @Override
    public JsonElement serialize(MonitoringGap gap, Type typeOfSrc, JsonSerializationContext context) {


      JsonObject targetGaps = new JsonObject();

      JsonArray bundles = new JsonArray();

      for(MonitoringBundle bundle : gap.getMissingBundles())
        bundles.add(bundle.getName());

      targetGaps.addProperty("id", gap.getTarget().getId());
      targetGaps.addProperty("name", gap.getTarget().getName());
      targetGaps.add("gaps", bundles);

      return targetGaps;
    }
  }

  private class TargetSerShort implements JsonSerializer<MonitoringTarget> {

    /**
     * output: target "id", "name" and "type".
     * */

    @Override
    public JsonElement serialize(MonitoringTarget target, Type typeOfSrc, JsonSerializationContext context) {


      JsonObject targetObject = new JsonObject();

      targetObject.addProperty("id", target.getId());
      targetObject.addProperty("name", target.getName());
      targetObject.addProperty("type", target.getType().name());

      return targetObject;
    }
  }

  private class BundleSerShort implements JsonSerializer<MonitoringBundle> {

    /**
     * output: the bundle name
     * */
    @Override
    public JsonElement serialize(MonitoringBundle bundle, Type typeOfSrc, JsonSerializationContext context) {

      return new JsonPrimitive(bundle.getName());
    }

  }

}
