/*
 * Boots the Spring application with scheduling and asynchronous execution enabled, writes a PID
 * file, and prints a start line to standard error once the embedded web server is up. After the
 * beans are built, the gap event store is registered as a listener on the gap change notifier.
 */
package com.ca.apm.gaps;

import com.ca.apm.gaps.notifications.GapEventStore;
import com.ca.apm.gaps.notifications.GapsChangeNotifier;

import java.io.File;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync(proxyTargetClass = true)
public class GapsMain {

	private static final Logger logger = LoggerFactory.getLogger(GapsMain.class);

	private static final String PID_FILE = ".monitoring-gaps.pid";

	@Autowired
	GapsChangeNotifier gapsChangeNotifier;
	
	@Autowired
	GapEventStore gapEventStore;

	@PostConstruct
	public void init() {
		// Registration is skipped when no store was injected.
		if (gapEventStore != null) {
			gapsChangeNotifier.addGapChangeListener(gapEventStore);
		}
	}

	public static void main(String[] args) {


		try {

			SpringApplication app = new SpringApplicationBuilder(GapsMain.class).build();

			app.addListeners(new ApplicationPidFileWriter(PID_FILE));

			// This event is published once the embedded web server has started, so the message
			// marks readiness rather than mere context creation.
			app.addListeners(new ApplicationListener<WebServerInitializedEvent>() {
				@Override
				public void onApplicationEvent(WebServerInitializedEvent event) {
					System.err.println("INFO: APM Monitoring Gaps Service started.");
				}
			});

			app.run(args);

		}
		catch (Exception ex) {
			System.err.println("ERROR: monitoring-gap start failed.");
			ex.printStackTrace(System.err);
		}
		finally {
			// Runs whether startup succeeded or failed; the PID file is not removed here but only
			// when the JVM exits.
			File pid = new File(PID_FILE);
			pid.deleteOnExit();
		}


	}
}
