/*
 * Runs PassWordGetter in a separate JVM, writes the typed text to its standard input and compares
 * everything it prints, since the getters read the process's own input. run builds the java
 * command from the current JVM's home, library path and class path. getter goes through this
 * class's main, which calls a named static getter by reflection. It prints the result in brackets,
 * so empty and null answers are visible.
 */
package cn.com.brivotia.netcert.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * PassWordGetter on the passwordgetter stand-in (stubs/native/passwordgetter.c), typed into the
 * standard input of a child JVM: its main, or through main below the getter named by the argument.
 */
public class PassWordGetterTest {
	/**
	 * Messages are compared with their trailing newline, so any change in the wording or spacing
	 * of a prompt fails these tests.
	 */
	private static final String CANNOT_CONTAIN = "The password can not contain : * & , < > # ? \n";
	private static final String RE_ENTER = "Re-Enter Password :\n";

	/** In the child JVM: prints what the named getter gives, in brackets. */
	public static void main(String[] args) throws Exception {
		// getMethod finds only public methods, and invoke with a null receiver needs a static one
		// without arguments; a null result prints as [null].
		System.out.println("[" + PassWordGetter.class.getMethod(args[0]).invoke(null) + "]");
	}

	private static String run(String typed, String... mainAndArgs) throws Exception {
		String[] cmd = { new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path") };
		// Growing the array and copying from index 4 appends the main class and its arguments
		// after the four fixed command parts.
		cmd = Arrays.copyOf(cmd, cmd.length + mainAndArgs.length);
		System.arraycopy(mainAndArgs, 0, cmd, 4, mainAndArgs.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(typed.getBytes("US-ASCII"));
		// Closed right after writing, so a getter that reads past the typed lines meets end of
		// input; the empty-input case relies on this to get null.
		in.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream o = p.getInputStream();
		byte[] b = new byte[4096];
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe; errors are merged in, so they appear in the same text.
		for (int n; (n = o.read(b)) > 0;)
			out.write(b, 0, n);
		// A non-zero exit fails with the whole output as the message.
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString("US-ASCII");
	}

	private static String getter(String name, String typed) throws Exception {
		return run(typed, PassWordGetterTest.class.getName(), name);
	}

	@Test
	public void mainPrintsThePasswordTypedOrRefusesOneWithAStar() throws Exception {
		assertEquals("secret12\n", run("secret12\n", PassWordGetter.class.getName()));
		assertEquals(CANNOT_CONTAIN + "\n", run("ab*cd\n", PassWordGetter.class.getName()));
	}

	@Test
	public void initPasswordIsEightToThirtyTwoCharactersAllowedAndTheSameTwice() throws Exception {
		assertEquals("The password's length must be between 8 and 32\n[]\n", getter("getInitPassWord", "abc1234\n"));
		assertEquals(CANNOT_CONTAIN + "[]\n", getter("getInitPassWord", "abcd*1234\nabcd*1234\n"));
		assertEquals(RE_ENTER + "[Good-pass9]\n", getter("getInitPassWord", "Good-pass9\nGood-pass9\n"));
		assertEquals(RE_ENTER + "[87654321]\n", getter("getInitPassWord", "87654321\n87654321\n"));
		assertEquals(RE_ENTER + "Passwords do not match \n[]\n", getter("getInitPassWord", "Good-pass9\nGood-pass8\n"));
		// With only one line typed, the re-entry meets end of input and is reported as a mismatch.
		assertEquals(RE_ENTER + "Passwords do not match \n[]\n", getter("getInitPassWord", "Good-pass9\n"));
	}

	@Test
	public void theOtherGettersCheckLessOrNothing() throws Exception {
		assertEquals(RE_ENTER + "[ab]\n", getter("getInitPassWordWithoutLength", "ab\nab\n"));
		assertEquals(CANNOT_CONTAIN + "[]\n", getter("getInitPassWordWithoutLength", "a<b\n"));
		assertEquals("[a*b]\n", getter("getInputPassword", "a*b\n"));
		// The carriage return is dropped, and an empty line gives an empty string, as opposed to
		// null when input has ended.
		assertEquals("[12345]\n", getter("getConsolePassWord", "12345\r\n"));
		assertEquals("[]\n", getter("getConsolePassWord", "\n"));
		assertEquals("[null]\n", getter("getConsolePassWord", ""));
	}
}
