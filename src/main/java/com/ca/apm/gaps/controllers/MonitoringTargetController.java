/*
 * Exposes per-tenant REST endpoints for monitoring targets under the tenant path segment. A POST
 * parses the JSON body into a list of targets with a Gson instance built around
 * TargetDeserializer, then stores each target through MonitoringTargetDao. A GET reads the
 * tenant's root targets back and writes them as JSON with a second Gson instance that uses
 * LabelSerializer for labels. Spring calls init to build both instances after injection, and the
 * handlers depend on them.
 */
package com.ca.apm.gaps.controllers;

import com.ca.apm.gaps.api.Label;
import com.ca.apm.gaps.api.MonitoringTarget;
import com.ca.apm.gaps.dao.MonitoringTargetDao;
import com.ca.apm.gaps.serializers.LabelSerializer;
import com.ca.apm.gaps.serializers.TargetDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/{tenantId}/atc/gaps/monitoring-targets")
public class MonitoringTargetController {
	private static final Logger logger = LoggerFactory
			.getLogger(MonitoringTargetController.class);

	private Gson gsonForDeser;
	private Gson gsonForSer;
	/**
	 * The same generic list type is used both to register TargetDeserializer and in the fromJson
	 * call, which is how Gson picks that deserializer for the POST body.
	 */
	static Type collectionType = new TypeToken<List<MonitoringTarget>>() {
	}.getType();

	@Autowired
	MonitoringTargetDao monitoringTargetDao;

	@PostConstruct
	public void init() {

		// Deserializer for gson.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(collectionType,
				new TargetDeserializer());
		gsonForDeser = gsonBuilder.create();
		// Serializer for gson.
		gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Label.class, new LabelSerializer());
		gsonForSer = gsonBuilder.create();

	}

	@PostMapping(consumes = "application/json")
	public void addTargetAndGaps(@PathVariable String tenantId, @RequestBody String body) {

		logger.debug("Received monitoring-data post request from tenant {} : {} ", tenantId, body);

		// Targets are saved one at a time in body order, so a failure partway through leaves the
		// earlier targets already stored.
		List<MonitoringTarget> targets = gsonForDeser.fromJson(body,
				collectionType);
		for (MonitoringTarget target : targets) {
			monitoringTargetDao.saveTarget(tenantId, target);
		}
	}

	@GetMapping(produces = "application/json")
	public ResponseEntity<String> fetchAllTargets(@PathVariable String tenantId) {
		List<MonitoringTarget> targets = monitoringTargetDao
				.getAllRootTargetsOfTenant(tenantId);
		String json = gsonForSer.toJson(targets);
		return ResponseEntity.ok(json);
	}

}
