package site.obvoro;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the stock module: forms at /forms/, services at /services/, on the database that
 * application.properties names. Beans are named by their full class name, so that two services of
 * one simple name in different modules both stand.
 */
@SpringBootApplication(scanBasePackages = { "site.obvoro", "cn.cerc" },
        nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
@EnableScheduling
public class StockApplication {

    public static void main(String[] args) {
        SpringApplication.run(StockApplication.class, args);
    }

}
