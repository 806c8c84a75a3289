package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Test, the redemption listener: prints each message; stops on an unrecoverable entity error. */
class RedemptionListenerTest {

	@Test
	void printsEachMessage(@TempDir Path dir) throws Exception {
		StandIns.start(null);
		Path out = dir.resolve("out.txt");
		Process program = StandIns.run(out, "Test");
		try {
			StandIns.awaitText(out, "Started the processor");
			StandIns.send("sample-bus.example", "benefit-redemption", List.of(
					StandIns.message("{\"redemption\":1}", null, "r-1"), StandIns.message("{\"redemption\":2}", null, "r-2")));
			StandIns.awaitText(out, "Processing message. Session: r-1, Sequence #: 1. Contents: {\"redemption\":1}");
			StandIns.awaitText(out, "Processing message. Session: r-2, Sequence #: 2. Contents: {\"redemption\":2}");
		} finally {
			program.destroyForcibly();
		}
	}

	@Test
	void stopsWhenTheSubscriptionIsMissing(@TempDir Path dir) throws Exception {
		StandIns.start("{\"namespaces\": {}}");
		Path out = dir.resolve("out.txt");
		Process program = StandIns.run(out, "Test");
		try {
			String output = StandIns.awaitText(out, "Stopping and closing the processor");
			assertTrue(output.contains("Stopping processing with reason MESSAGING_ENTITY_NOT_FOUND"));
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		} finally {
			program.destroyForcibly();
		}
	}
}
