/*
 * Black-box tests for alleNor.Main. Each test builds directory trees in a JUnit temporary folder
 * and runs Main in a separate JVM with path, path, skip and limit arguments. It then checks the
 * exit code and the merged output text. run overwrites the shared field out, so assertions must
 * read it before the next run call.
 */
package alleNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Holds the merged stdout and stderr of the most recent run only.
	 */
	String out;
	
	// Starts the program in its own java process, keeps its output and returns its exit code
	int run(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "alleNor.Main"));
		cmd.addAll(Arrays.asList(args));
		
		// Merging stderr keeps everything in one stream, and reading it fully before waitFor keeps
		// the child from stalling on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		
		return p.waitFor();
	}
	
	// Writes n bytes, the one at index changed when index > -1
	void write(Path file, int n, int index) throws Exception
	{
		byte[] data = new byte[n];
		
		if(index > -1)
		{
			// index must be below n, or this throws ArrayIndexOutOfBoundsException.
			data[index] = 1;
		}
		
		// Needed for nested names such as sub/only.
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}
	
	// Path0 with four files bigger than one buffer; Path1 with an equal copy, a shorter one,
	// one that differs after the first buffer and none of sub/only
	Path[] trees() throws Exception
	{
		Path p0 = tmp.newFolder("p0").toPath();
		Path p1 = tmp.newFolder("p1").toPath();
		
		for(String name : new String[] {"same", "len", "data", "sub/only"})
		{
			write(p0.resolve(name), 20000, -1);
		}
		
		write(p1.resolve("same"), 20000, -1);
		write(p1.resolve("len"), 19999, -1);
		// Same length as p0/data, with only byte 10000 changed, so the mismatch appears partway
		// through the content.
		write(p1.resolve("data"), 20000, 10000);
		
		return new Path[] {p0, p1};
	}
	
	@Test
	public void comparesTrees() throws Exception
	{
		Path[] t = trees();
		
		// Expects 4 checked and 2 errors, so sub/only, which is absent from p1, is not expected to
		// count as an error.
		assertEquals(1, run(t[0].toString(), t[1].toString(), "0", "100"));
		assertTrue(out, out.contains("len: Length mismatch") && out.contains("data: Data mismatch"));
		assertTrue(out, out.contains("\n4 files checked\n2 errors\n"));
		
		// An equal tree
		assertEquals(0, run(t[0].toString(), t[0].toString(), "0", "100"));
		assertTrue(out, out.contains("\n4 files checked\n0 errors\n"));
	}
	
	@Test
	public void takesSkipAndLimit() throws Exception
	{
		Path[] t = trees();
		
		// With skip 1 and limit 2, exactly two files are expected to be checked.
		run(t[0].toString(), t[1].toString(), "1", "2");
		assertTrue(out, out.contains("\n2 files checked\n"));
		
		// Three of the four files skipped
		run(t[0].toString(), t[1].toString(), "3", "100");
		assertTrue(out, out.contains("\n1 files checked\n"));
	}
	
	@Test
	public void printsCountEvery1000Files() throws Exception
	{
		Path p0 = tmp.newFolder("p0").toPath();
		
		for(int i = 0; i < 1000; i++)
		{
			Files.createFile(p0.resolve("f" + i));
		}
		
		run(p0.toString(), p0.toString(), "0", "1000");
		assertTrue(out, out.contains("\n1000\nTook "));
	}
	
	@Test
	public void printsUsage() throws Exception
	{
		// Three arguments instead of four are expected to print the usage line.
		run("a", "b", "0");
		assertTrue(out, out.contains("Usage: alleNor.java <Path0> <Path1> <skip> <limit>"));
	}
}
