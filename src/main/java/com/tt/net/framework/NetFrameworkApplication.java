package com.tt.net.framework;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans both packages so the framework beans and the bus beans are all registered.
 */
@SpringBootApplication(scanBasePackages = {"com.tt", "com.talritia.bus"})
public class NetFrameworkApplication {

	public static void main(String[] args) {
		SpringApplication.run(NetFrameworkApplication.class, args);
	}
}
