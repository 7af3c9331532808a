package com.tt.net.framework;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Scans both packages so the framework beans and the bus beans are all registered. Scheduling runs
 * DefaultTalritiaHandler.checkWaitingMessages, which times out unanswered callbacks.
 */
@SpringBootApplication(scanBasePackages = {"com.tt", "com.talritia.bus"})
@EnableScheduling
public class NetFrameworkApplication {

	public static void main(String[] args) {
		SpringApplication.run(NetFrameworkApplication.class, args);
	}
}
