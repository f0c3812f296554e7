/*
 * Compares every regular file under the first directory tree byte for byte with the file at the
 * same relative path under the second tree, reporting mismatches and read errors. main walks the
 * first tree in parallel, applies skip and limit, then checks files in encounter order, sharing
 * two atomic counters and per-thread buffers. The exit status reflects whether any error was
 * counted.
 */
package alleNor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class Main 
{
	public static void main(String[] args) throws IOException 
	{
		if(args.length < 4)
		{
			System.err.println("Usage: alleNor.java <Path0> <Path1> <skip> <limit>");
			
			return;
		}
		
		// Retrieve args
		String path0 = args[0];
		String path1 = args[1];
		
		int skip = Integer.parseInt(args[2]);
		int limit = Integer.parseInt(args[3]);
		
		System.out.println("Path0: " + path0);
		System.out.println("Path1: " + path1);
		
		System.out.println("Skip: " + skip);
		System.out.println("Limit: " + limit);
		
		// Start
		long t1 = System.currentTimeMillis();
		
		AtomicLong count = new AtomicLong();
		AtomicLong countErr = new AtomicLong();
		
		ThreadLocal<byte[]> srcBufs = ThreadLocal.withInitial(() -> new byte[8192]);
		ThreadLocal<byte[]> dstBufs = ThreadLocal.withInitial(() -> new byte[8192]);
		
		try(Stream<Path> stream = Files.walk(Path.of(path0)))
		{
			stream.parallel().filter((p) -> Files.isRegularFile(p)).skip(skip).limit(limit).forEachOrdered((srcPath) ->
			{
				{
					// Update count
					long c = count.incrementAndGet();
					
					// Prints progress once per thousand files.
					if(c % 1000 == 0L)
					{
						System.out.println(c);
					}
				}
				
				// Keeps the leading separator: with path0 "/a" and file "/a/x/y", rel is "/x/y"
				// and dstPath becomes path1 + "/x/y".
				String rel = srcPath.toString().substring(path0.length());
				Path dstPath = Path.of(path1 + rel);
				
				byte[] srcBuf = srcBufs.get();
				byte[] dstBuf = dstBufs.get();
				
				try(InputStream srcIn = new BufferedInputStream(new FileInputStream(srcPath.toFile()), 65536))
				{
					try(InputStream dstIn = new BufferedInputStream(new FileInputStream(dstPath.toFile()), 65536))
					{
						int srcLen;
						
						do
						{
							srcLen = srcIn.read(srcBuf);
							
							int dstLen = dstIn.read(dstBuf);
							
							// Equal-length files stay in step read by read; one stream ending
							// first gives -1 against a positive count and is reported as a length
							// mismatch.
							if(srcLen != dstLen)
							{
								System.out.println(rel + ": Length mismatch");
								
								countErr.incrementAndGet();
								
								break;
							}
							
							// When both reads return -1, both files ended together, so the
							// comparison is skipped and the loop exits.
							if(srcLen > -1 && !Arrays.equals(srcBuf, 0, srcLen, dstBuf, 0, dstLen))
							{
								System.out.println(rel + ": Data mismatch");
								
								countErr.incrementAndGet();
								
								break;
							}
						}
						while(srcLen > -1);
					}
				}
				
				catch (NoSuchFileException | FileNotFoundException nsfe) {}
				
				catch(Exception ex)
				{
					// A missing source or destination file is caught above and neither printed nor
					// counted; any other failure counts as an error.
					System.out.println(rel + ": Exception: " + ex.getClass().getName() + " " + ex.getMessage());
					
					countErr.incrementAndGet();
				}
			});
		}
		
		// End
		long t = System.currentTimeMillis() - t1;
		
		System.out.println("Took " + t + "ms");
		System.out.println(count.get() + " files checked");
		System.out.println(countErr.get() + " errors");
		
		// Exits with status 1 if any error was counted, otherwise 0.
		System.exit(countErr.get() > 0L ? 1 : 0);
	}
}
