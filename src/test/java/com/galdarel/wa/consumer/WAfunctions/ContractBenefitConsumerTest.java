package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.kinesis.model.Record;
import com.azure.messaging.servicebus.ServiceBusMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** ContractBenefitConsumer in the dev set: a lost lock sends the buffer, notices its count and restarts. */
class ContractBenefitConsumerTest {

	@Test
	void lostLockSendsTheBufferNoticesAndRestarts(@TempDir Path dir) throws Exception {
		// Locks of 30 ms are gone before the processor completes a message.
		StandIns.start("{\"namespaces\": {\"namespace-a.example\": {\"contract-benefits\": {\"AnalyticsTeam\": {\"lockDurationMs\": 30}}}}}");
		// Marked before the program runs, so records left by earlier runs on this dev stream are
		// never read back.
		String iterator = StandIns.mark("am-warranty-dev-log-compaction");
		Path out = dir.resolve("out.txt");
		Process program = StandIns.run(out, "ContractBenefitConsumer", "-DTFX_INTEGRATION_SET=dev", "-DTFX_SNS_TOPIC_ARN=" + StandIns.TOPIC_ARN);
		try {
			StandIns.awaitText(out, "Starting Contract Benefit Consumer in dev");
			List<ServiceBusMessage> messages = new ArrayList<>();
			for (int i = 0; i < 3; i++) messages.add(StandIns.message("{\"contractID\":\"B-" + i + "\"}", "updated", "m-" + i));
			StandIns.send("namespace-a.example", "contract-benefits", messages);

			String publish = StandIns.awaitPublish("\"subject\":\"Contract Benefit Consumer restarted in dev Environment\"");
			Matcher count = Pattern.compile("Total number of consumed messages are: (\\d+)").matcher(publish);
			assertTrue(count.find());
			int consumed = Integer.parseInt(count.group(1));
			assertTrue(consumed > 0);
			// read returns once at least consumed records have arrived, and a fetch can bring
			// more, so every record fetched is checked.
			for (Record record : StandIns.read(iterator, consumed)) {
				String data = StandIns.data(record);
				// Record data is the JSON followed by ':' and the contract ID, and the JSON holds
				// colons of its own, so the split is at the last colon; for example {...}:B-1
				// gives contract ID B-1.
				String contractID = data.substring(data.lastIndexOf(':') + 1);
				JsonObject json = JsonParser.parseString(data.substring(0, data.lastIndexOf(':'))).getAsJsonObject();
				assertEquals(contractID, json.get("contractID").getAsString());
				assertEquals("updated", json.get("eventType").getAsString());
				// For example "B-1".substring(2) is "1", so the expected message ID is m-1.
				assertEquals("m-" + contractID.substring(2), json.get("messageid").getAsString());
				assertTrue(json.has("processDate") && json.has("enqueuedDate"));
			}
			// The restart line in the output is checked only after the notice has been published.
			StandIns.awaitText(out, "Restarting the consumer");
		} finally {
			program.destroyForcibly();
		}
	}
}
