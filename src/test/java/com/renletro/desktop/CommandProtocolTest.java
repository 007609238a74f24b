/*
 * Runs CommandClient and CommandServer against each other over two in-memory pipes, one for each
 * direction. Each round trip starts the server on an executor thread for exactly one
 * receiveCommand while the test thread sends. The codes and classes are registered with
 * CommandFactory and an echo processor with CommandServer before every test; the processor is
 * removed afterwards. A second test feeds prepared frames to show that a refused code leaves the
 * stream positioned at the next frame.
 */
package com.renletro.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.renletro.foundation.net.Command;
import com.renletro.foundation.net.CommandClient;
import com.renletro.foundation.net.CommandFactory;
import com.renletro.foundation.net.CommandIO;
import com.renletro.foundation.net.CommandResp;
import com.renletro.foundation.net.CommandServer;
import com.renletro.foundation.net.EmptyCommandResp;
import com.renletro.foundation.net.ICommandProcessor;

/**
 * A command sent by CommandClient is read by CommandServer on the other end of a pair of pipes and
 * answered by the processor registered for it; a command with no processor gets the empty response.
 */
public class CommandProtocolTest {

	/**
	 * Each code needs a class registered with CommandFactory before it can be read off the stream.
	 */
	static final int ECHO = 7001, ECHO_RESP = 7002, UNHANDLED = 7003;

	/**
	 * The body is the text as UTF-8; resolveBody and getBody are inverse, so the text survives a
	 * round trip.
	 */
	public static class Echo extends CommandResp {
		String text = "";
		int cmd;

		/**
		 * Public no-argument constructors, since the classes are registered with CommandFactory as
		 * Class objects.
		 */
		public Echo() {
			this(ECHO, "");
		}

		Echo(int cmd, String text) {
			this.cmd = cmd;
			this.text = text;
		}

		public byte getType() {
			return 1;
		}

		public int getCommand() {
			return cmd;
		}

		public void resolveBody(byte[] data) {
			text = new String(data, StandardCharsets.UTF_8);
		}

		public byte[] getBody() {
			return text.getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * A separate code so that the client reads the answer back as an EchoResp.
	 */
	public static class EchoResp extends Echo {
		public EchoResp() {
			super(ECHO_RESP, "");
		}
	}

	public static class Unhandled extends Echo {
		public Unhandled() {
			super(UNHANDLED, "");
		}
	}

	private ExecutorService server;
	private CommandClient client;
	private DataInputStream serverIn;
	private DataOutputStream serverOut;

	@Before
	public void connect() throws Exception {
		CommandFactory.registerCommand(ECHO, Echo.class);
		CommandFactory.registerCommand(ECHO_RESP, EchoResp.class);
		CommandFactory.registerCommand(UNHANDLED, Unhandled.class);
		CommandServer.registerHandler(ECHO, new ICommandProcessor<Echo>() {
			public CommandResp processCommand(Echo cmd) {
				EchoResp resp = new EchoResp();
				// "hello" with reverse data "42" becomes "HELLO #42"; with no reverse data the
				// text ends in " #".
				resp.text = cmd.text.toUpperCase() + " #" + new String(cmd.getReverseData(), StandardCharsets.UTF_8);
				return resp;
			}
		});
		PipedOutputStream toServer = new PipedOutputStream();
		PipedOutputStream toClient = new PipedOutputStream();
		// The 64 KiB pipe buffers let one side write a whole frame before the other side reads.
		serverIn = new DataInputStream(new PipedInputStream(toServer, 65536));
		serverOut = new DataOutputStream(toClient);
		client = new CommandClient(new DataOutputStream(toServer), new DataInputStream(new PipedInputStream(toClient, 65536)));
		server = Executors.newSingleThreadExecutor();
	}

	@After
	public void close() {
		// Removing the handler keeps the server's registry from carrying it into other tests.
		server.shutdownNow();
		CommandServer.unRegisterHandler(ECHO);
	}

	private Command roundTrip(Command cmd) throws Exception {
		Future<?> served = server.submit(() -> {
			new CommandServer().receiveCommand(serverIn, serverOut);
			return null;
		});
		Command resp = client.sendCommand(cmd);
		// The timed get both limits a hang and rethrows any exception the server thread raised.
		served.get(10, TimeUnit.SECONDS);
		return resp;
	}

	@Test
	public void registeredProcessorAnswersAndUnhandledCommandGetsEmptyResponse() throws Exception {
		Echo hello = new Echo(ECHO, "hello 你好");
		hello.setReverseData("42".getBytes(StandardCharsets.UTF_8));
		Command resp = roundTrip(hello);
		assertTrue(resp instanceof EchoResp);
		assertEquals("HELLO 你好 #42", ((EchoResp) resp).text);

		Command empty = roundTrip(new Unhandled());
		assertTrue(empty instanceof EmptyCommandResp);
		// The test expects code -99 and an empty body for a command with no processor.
		assertEquals(-99, empty.getCommand());
		assertEquals(0, empty.getBody().length);
	}

	@Test
	public void unregisteredCommandFailsAndTheNextCommandIsStillAnswered() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Two frames are written back to back into one buffer; 7099 has no registered class.
		CommandIO.writeCommand(new DataOutputStream(frames), new Echo(7099, "no class for this code"));
		CommandIO.writeCommand(new DataOutputStream(frames), new Echo(ECHO, "next"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frames.toByteArray()));
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		try {
			new CommandServer().receiveCommand(in, new DataOutputStream(answers));
			fail("an unregistered command is refused");
		} catch (Exception e) {
			// The refusal must be a real error, not a NullPointerException.
			assertFalse(e.toString(), e instanceof NullPointerException);
		}
		// The same stream is read again, which shows the refused frame was consumed in full.
		new CommandServer().receiveCommand(in, new DataOutputStream(answers));
		Command resp = CommandIO.readCommand(new DataInputStream(new ByteArrayInputStream(answers.toByteArray())));
		assertEquals("NEXT #", ((EchoResp) resp).text);
	}
}
