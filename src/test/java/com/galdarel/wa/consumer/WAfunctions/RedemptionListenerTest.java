/*
 * Checks the redemption listener, the class named Test, in two ways. One test runs it as a child
 * JVM and waits for its per-message lines. The other runs its main in this JVM with System.out
 * captured, checking that main returns once the subscription is missing. System.out is restored
 * before the assertion, so later output is not lost.
 */
package com.galdarel.wa.consumer.WAfunctions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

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
			// The listener reads sample-bus.example and benefit-redemption. No eventType is set
			// because its output does not show one.
			StandIns.send("sample-bus.example", "benefit-redemption", List.of(
					StandIns.message("{\"redemption\":1}", null, "r-1"), StandIns.message("{\"redemption\":2}", null, "r-2")));
			// The message ID appears as the session in the output line, and sequence numbers start
			// at 1.
			StandIns.awaitText(out, "Processing message. Session: r-1, Sequence #: 1. Contents: {\"redemption\":1}");
			StandIns.awaitText(out, "Processing message. Session: r-2, Sequence #: 2. Contents: {\"redemption\":2}");
		} finally {
			program.destroyForcibly();
		}
	}

	@Test
	void mainReturnsWhenTheSubscriptionIsMissing() throws Exception {
		StandIns.start("{\"namespaces\": {}}");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The autoflush PrintStream puts each println in the buffer as it is written.
		System.setOut(new PrintStream(out, true));
		try {
			// Main runs on its own thread so join can bound it at 60 s. The name is fully
			// qualified because of the JUnit Test import.
			Thread main = new Thread(() -> com.galdarel.wa.consumer.WAfunctions.Test.main(new String[0]));
			main.start();
			main.join(60000);
			assertFalse(main.isAlive());
		} finally {
			// Restored before the assertion, so failure output goes to the real console.
			System.setOut(stdout);
		}
		// The captured output is the failure message, which shows what main printed.
		assertTrue(out.toString().contains("Stopping processing with reason MESSAGING_ENTITY_NOT_FOUND"), out.toString());
	}
}
