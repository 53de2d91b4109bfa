package com.beltebex.liveconnect.testsupport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * GreenMail (target/greenmail/greenmail-standalone.jar) as its own process, as the README starts
 * it, and a reader of its mailboxes over IMAP.
 */
public class GreenMail implements AutoCloseable
{
	public final int smtpPort;
	public final int imapPort;
	public final int pop3Port;
	private final Process process;

	/**
	 * @param users null for logins that are not checked, else "login:password@domain,..." whose
	 *              logins are the full addresses
	 */
	public GreenMail(int smtpPort, String users) throws Exception
	{
		this.smtpPort = smtpPort;
		this.imapPort = smtpPort + 100;
		this.pop3Port = smtpPort + 200;
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dgreenmail.smtp.hostname=127.0.0.1", "-Dgreenmail.smtp.port=" + smtpPort,
				"-Dgreenmail.imap.hostname=127.0.0.1", "-Dgreenmail.imap.port=" + imapPort,
				"-Dgreenmail.pop3.hostname=127.0.0.1", "-Dgreenmail.pop3.port=" + pop3Port));
		command.add(users == null ? "-Dgreenmail.auth.disabled" : "-Dgreenmail.users=" + users);
		command.add("-Dgreenmail.users.login=email");
		command.addAll(List.of("-jar", LiveConnectServer.PROJECT.resolve("target/greenmail/greenmail-standalone.jar").toString()));
		Path log = LiveConnectServer.PROJECT.resolve("target/greenmail-" + smtpPort + ".log");
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		Programs.waitForPort(pop3Port, 30000);
		Programs.waitForPort(imapPort, 30000);
		Programs.waitForPort(smtpPort, 30000);
	}

	/** Waits until the mailbox holds at least count messages and returns copies of them all. */
	public List<MimeMessage> waitForMessages(String address, String password, int count) throws Exception
	{
		long giveUpAt = System.currentTimeMillis() + 30000;
		while (true)
		{
			List<MimeMessage> messages = new ArrayList<MimeMessage>();
			try
			{
				messages = read(address, password);
			}
			catch (javax.mail.AuthenticationFailedException e)
			{
				// With checked logins a mailbox exists only once mail was delivered to it.
			}
			if (messages.size() >= count)
			{
				return messages;
			}
			if (System.currentTimeMillis() > giveUpAt)
			{
				throw new AssertionError(address + " got " + messages.size() + " of " + count + " messages");
			}
			Thread.sleep(200);
		}
	}

	public List<MimeMessage> read(String address, String password) throws Exception
	{
		List<MimeMessage> copies = new ArrayList<MimeMessage>();
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", imapPort, address, password);
		try
		{
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			for (Message message : inbox.getMessages())
			{
				copies.add(new MimeMessage((MimeMessage) message));
			}
			inbox.close(false);
		}
		finally
		{
			store.close();
		}
		return copies;
	}

	/** Delivers a message to the server over SMTP. */
	public void deliver(MimeMessage message) throws Exception
	{
		javax.mail.Transport transport = Session.getInstance(new Properties()).getTransport("smtp");
		transport.connect("127.0.0.1", smtpPort, null, null);
		try
		{
			transport.sendMessage(message, message.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}

	@Override
	public void close() throws Exception
	{
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
