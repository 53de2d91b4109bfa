package com.swc.fpjava.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * STAND-IN for the outside library com.swc.fpjava, which can't be had: only the members that
 * LiveConnect calls. Sends one plain text mail through an SMTP server with JavaMail.
 */
public class Mailer
{
	private String sHost;
	private String sPort;

	/** @param sHost the SMTP server, optionally "host:port" */
	public Mailer(String sHost)
	{
		int iColon = sHost.lastIndexOf(':');
		this.sHost = (iColon > 0) ? sHost.substring(0, iColon) : sHost;
		this.sPort = (iColon > 0) ? sHost.substring(iColon + 1) : "25";
	}

	/** @return false when sending fails */
	public boolean sendMail(String sTo, String sFrom, String sSubject, String sBody)
	{
		try
		{
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", sHost);
			props.setProperty("mail.smtp.port", sPort);
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(sFrom));
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sTo));
			msg.setSubject(sSubject);
			msg.setSentDate(new Date());
			msg.setText(sBody);
			Transport.send(msg);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
