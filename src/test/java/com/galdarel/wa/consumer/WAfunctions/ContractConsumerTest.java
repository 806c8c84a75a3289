package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** ContractConsumer in the dev set: processing, the processing-exception notice and the unrecoverable error path; both consumers without a set. */
class ContractConsumerTest {

	static Process start(Path out) throws Exception {
		return StandIns.run(out, "ContractConsumer", "-DTFX_INTEGRATION_SET=dev", "-DTFX_SNS_TOPIC_ARN=" + StandIns.TOPIC_ARN);
	}

	/**
	 * A null eventType leaves the application property unset, which is how the first test builds a
	 * message without one.
	 */
	static void send(String body, String eventType, String messageId) {
		StandIns.send("namespace-d.example", "warranty-contracts", List.of(StandIns.message(body, eventType, messageId)));
	}

	@Test
	void noticesAMessageWithoutEventTypeAndProcessesTheNext(@TempDir Path dir) throws Exception {
		// null keeps the default stubs/servicebus.json settings, so the warranty-contracts
		// subscription exists.
		StandIns.start(null);
		Path out = dir.resolve("out.txt");
		Process program = start(out);
		try {
			StandIns.awaitText(out, "Starting Consumer in dev");
			send("{\"contractID\":\"C-1\"}", null, "m-1");
			String publish = StandIns.awaitPublish("\"subject\":\"Consumer processing exception: ");
			assertTrue(publish.contains(StandIns.TOPIC_ARN));
			// The second message must still be processed. "Seq 2" shows the consumer went on from
			// sequence 1 after the failed message instead of stopping.
			send("{\"contractID\":\"C-2\"}", "created", "m-2");
			StandIns.awaitText(out, "Message processed=> Seq 2. Contents: {\"contractID\":\"C-2\"}");
		} finally {
			program.destroyForcibly();
		}
	}

	@Test
	void missingSubscriptionNoticesAndExitsWithZero(@TempDir Path dir) throws Exception {
		// With no namespaces the subscription is not found, which is the unrecoverable path.
		StandIns.start("{\"namespaces\": {}}");
		Path out = dir.resolve("out.txt");
		Process program = start(out);
		try {
			StandIns.awaitText(out, "Stopping processing with reason MESSAGING_ENTITY_NOT_FOUND");
			StandIns.awaitPublish("\"subject\":\"AZURE Service Bus errored out with exception\"");
			// waitFor returns false if the program is still running after 60 s. The assertion then
			// fails before exitValue can throw.
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		} finally {
			program.destroyForcibly();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"ContractConsumer", "ContractBenefitConsumer"})
	void missingIntegrationSetEndsTheProgram(String mainClass, @TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		// No -D properties are passed, so TFX_INTEGRATION_SET is unset. The program is expected to
		// exit with 1, naming the property and never reaching a restart.
		Process program = StandIns.run(out, mainClass);
		try {
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, program.exitValue());
			String output = Files.readString(out);
			assertTrue(output.contains("TFX_INTEGRATION_SET") && !output.contains("Restarting the consumer"));
		} finally {
			program.destroyForcibly();
		}
	}
}
