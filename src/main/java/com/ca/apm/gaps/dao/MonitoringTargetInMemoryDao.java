/*
 * Keeps monitoring targets in memory, keyed by tenant and target id. Alongside them it keeps a
 * per-tenant index from agentId labels, found anywhere in a target's tree, to the stored targets.
 * saveTarget is the only writer here: it stores a target only when it differs from the stored one,
 * moves it between index entries, and passes the labels that matter to every registered listener
 * through notifyGap. Lookups for unknown tenants, ids or labels give empty results.
 */
package com.ca.apm.gaps.dao;

import com.ca.apm.gaps.api.BasicMonitoringTarget;
import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.models.Utils;
import com.ca.apm.gaps.notifications.GapChangeEvent;
import com.ca.apm.gaps.notifications.GapChangeListener;
import com.ca.apm.gaps.notifications.GapsChangeNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

@Component
public class MonitoringTargetInMemoryDao
		implements MonitoringTargetDao, GapsChangeNotifier {

	/**
	 * saveTarget's lookup returns this when the id is new, so the equality check and the old-label
	 * removal run without a null check.
	 */
	private static final MonitoringTarget DUMMY_TARGET = new BasicMonitoringTarget(
			"dummy", MonitoringTarget.MonitoringTargetType.NONE);

	/**
	 * To hold the tenantId -&gt; (targetId -&gt; MonitoringTarget)
	 */
	private final Map<String, Map<String, MonitoringTarget>> tenantCache = new ConcurrentHashMap<>();

	/**
	 * To hold the immediate tenantId -&gt; (MonitoringTarget label -&gt;
	 * Collection (MonitoringTarget)).
	 */
	private final Map<String, Map<Label, Collection<MonitoringTarget>>> labelToRootTargets = new ConcurrentHashMap<>();

	private final List<GapChangeListener> listeners = new ArrayList<>();

	@Override
	public void saveTarget(String tenantId, MonitoringTarget target) {
		boolean updated = false;
		Map<String, MonitoringTarget> targets = tenantCache.computeIfAbsent(
				tenantId,
				k -> new ConcurrentHashMap<String, MonitoringTarget>());
		MonitoringTarget existingTarget = targets.getOrDefault(target.getId(),
				DUMMY_TARGET);

		// Update only if there is a change.
		updated = !existingTarget.equals(target);

		if (updated) {
			targets.put(target.getId(), target);

			Set<Label> interestingLabels = new HashSet<>();

			// Drop the old target from all its agentId labels; the target is added to its own below.
			for (Label oldAgentIdLabel : getLabelsWithKey(existingTarget, "agentId")) {
				// Each old label's queue drops the old target by equality; for a new id the labels
				// come from DUMMY_TARGET instead.
				findRootTargetOfLabel(tenantId, oldAgentIdLabel).ifPresent(old -> old.remove(existingTarget));
			}

			// Index the target by its agentId labels.
			List<Label> agentIdLabels = getLabelsWithKey(target, "agentId");
			for (Label agentIdLabel : agentIdLabels) {
				// Index entries are created lazily per tenant and label. For example, saving t1
				// whose monitor had agentId a1 and now has a2 moves t1 from a1's queue to a2's.
				Collection<MonitoringTarget> currentTargets = labelToRootTargets
						.computeIfAbsent(tenantId,
								k -> new ConcurrentHashMap<>())
						.computeIfAbsent(agentIdLabel,
								k2 -> new ConcurrentLinkedQueue<>());
				currentTargets.add(target);

				interestingLabels.add(agentIdLabel);
			}

			// Further labels reported to the listeners.
			List<Label> externalIdLabels = getLabelsWithKey(target, "externalId");
			for (Label externalId : externalIdLabels) {
				interestingLabels.add(externalId);
			}

			// agentId and externalId labels are gathered from the whole tree, but containerId and
			// hostname are read only from the target's own labels.
			Optional<Label> containerId = target.getLabelWithKey("containerId");
			if (containerId.isPresent()) {
				interestingLabels.add(containerId.get());
			}
			Optional<Label> hostName = target.getLabelWithKey("hostname");
			if (hostName.isPresent()) {
				interestingLabels.add(hostName.get());
			}
			GapChangeEvent event = new GapChangeEvent(tenantId, target,
					interestingLabels);
			notifyGap(event);
		}
	}

	@Override
	public void notifyGap(GapChangeEvent event) {
		for (GapChangeListener listener : listeners) {
			listener.notify(event);
		}
	}

	@Override
	public Optional<MonitoringTarget> findRootTarget(String tenantId,
			String targetId) {
		return Optional.ofNullable(tenantCache
				.getOrDefault(tenantId, Collections.emptyMap()).get(targetId));
	}

	@Override
	public Optional<Collection<MonitoringTarget>> findRootTargetOfLabel(
			String tenantId, Label label) {
		return Optional.ofNullable(labelToRootTargets
				.getOrDefault(tenantId, Collections.emptyMap()).get(label));
	}

	public Optional<MonitoringTarget> findAgentTarget(String tenantId,
			String targetId) {
		return Optional.empty();
	}

	@Override
	public boolean existsTarget(String tenantId, String targetId) {
		return this.findRootTargetWithId(tenantId, targetId).isPresent();
	}

	public boolean existsRootTarget(String tenantId, String targetId) {
		return tenantCache.containsKey(tenantId) ? tenantCache.get(tenantId)
				.containsKey(targetId) : false;
	}

	public Optional<MonitoringTarget> findRootTargetOfChild(String tenantId,
			MonitoringTarget target) {
		return target.getParentId() == null ? Optional.of(target)
				: this.findRootTargetWithId(tenantId,
						Utils.getRootTargetId(target.getId()));
	}

	public Optional<MonitoringTarget> findRootTargetWithId(String tenantId,
			String id) {
		// Only the text before the first dash is used: "host1-proc-2" looks up "host1", and an id
		// without a dash is used whole.
		return this.findRootTarget(tenantId, id.split("-")[0]);
	}

	@Override
	public List<MonitoringTarget> getAllRootTargetsOfTenant(String tenantId) {
		// The values are copied into a new list whose membership later saves don't change; an
		// unknown tenant yields an empty list.
		return new ArrayList<>(tenantCache
				.getOrDefault(tenantId, Collections.emptyMap()).values());
	}

	private static List<Label> getLabelsWithKey(MonitoringTarget target,
			String key) {
		List<Label> labels = new ArrayList<>();
		addLabelsWithKey(target, key, labels);
		return labels;
	}

	/**
	 * Collects depth first: the target's own label, then each monitor's label, then the same for
	 * each child in order, keeping duplicates.
	 */
	private static void addLabelsWithKey(MonitoringTarget target, String key,
			List<Label> labels) {
		Optional<Label> label = target.getLabelWithKey(key);
		if (label.isPresent()) {
			labels.add(label.get());
		}
		target.getMyMonitors().stream().forEach(monitor -> {
			Optional<Label> label2 = monitor.getLabelWithKey(key);
			if (label2.isPresent()) {
				labels.add(label2.get());
			}

		});

		for (MonitoringTarget childTarget : target.getChildTargets()) {
			addLabelsWithKey(childTarget, key, labels);
		}
	}

	/**
	 * Returns the first target, in depth-first order starting at target itself, that has a monitor
	 * carrying the label. Each ancestor is pushed before descending and popped when its subtree
	 * has no match. So on success parents holds the chain from target down to the match's parent,
	 * and with no match it is left as passed in. Example: root R with a child C whose monitor has
	 * the label gives C, with parents [R].
	 */
	Optional<MonitoringTarget> findChildWithLabel(Label label,
			MonitoringTarget target, List<MonitoringTarget> parents) {

		if (target.getMyMonitors().stream().filter(
				m -> m.getLabels().stream().anyMatch(l -> l.equals(label)))
				.findAny().isPresent()) {
			return Optional.of(target);
		}

		for (MonitoringTarget child : target.getChildTargets()) {
			parents.add(target);
			Optional<MonitoringTarget> match = this
					.findChildWithLabel(label, child, parents);
			if (match.isPresent()) {
				return match;
			}
			parents.remove(parents.size() - 1);
		}
		return Optional.empty();
	}

	@Override
	public void addGapChangeListener(GapChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeGapChangeListener(GapChangeListener listener) {
		listeners.remove(listener);
	}
}
