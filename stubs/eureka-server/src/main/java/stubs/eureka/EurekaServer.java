package stubs.eureka;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.annotation.Bean;

/** The Eureka registry for local runs and tests (Spring Cloud Netflix Eureka Server on 127.0.0.1). */
@SpringBootApplication
@EnableEurekaServer
public class EurekaServer {

	public static void main(String[] args) {
		SpringApplication.run(EurekaServer.class, args);
	}

	/**
	 * Spring Boot answers a heartbeat of an unknown instance with a 404 whose JSON body the
	 * eureka-client 1.10 cannot read, so the client never registers again. A plain status keeps
	 * the body empty.
	 */
	@Bean
	public FilterRegistrationBean<Filter> plainErrorStatus() {
		FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>(new Filter() {
			public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
					throws IOException, ServletException {
				chain.doFilter(req, new HttpServletResponseWrapper((HttpServletResponse) res) {
					@Override
					public void sendError(int sc) {
						setStatus(sc);
					}

					@Override
					public void sendError(int sc, String msg) {
						setStatus(sc);
					}
				});
			}
		});
		bean.addUrlPatterns("/eureka/*");
		return bean;
	}
}
