package com.beltebex.liveconnect.testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

/** Makes an S/MIME identity with openssl: name.pem (certificate) and name.p12 (key, alias name, passphrase p12pass). */
public class SmimeIdentity
{
	public static final String PASSPHRASE = "p12pass";

	public static void make(Path dir, String name, String address) throws Exception
	{
		assertEquals(0, Programs.run(dir, null, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key",
				"-out", name + ".pem", "-subj", "/CN=" + name + "/emailAddress=" + address, "-days", "30").exitCode);
		// 3DES and a SHA-1 MAC, which the S/MIME library's key store reads.
		assertEquals(0, Programs.run(dir, null, "openssl", "pkcs12", "-export", "-in", name + ".pem", "-inkey", name + ".key", "-name", name,
				"-passout", "pass:" + PASSPHRASE, "-keypbe", "PBE-SHA1-3DES", "-certpbe", "PBE-SHA1-3DES", "-macalg", "sha1",
				"-out", name + ".p12").exitCode);
	}
}
