package com.lordevik.javacard.jctools.cap2ijc;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Cap2ijc {
	static boolean 				descriptorOn = false;
	static boolean               		customOn = false;
    	static final int         	     		BYTES_PER_LINE = 8;
    	static final int             		CHUNK_SIZE = 10240;
	static String                     		eol = System.getProperty("line.separator", "\n");
	/**
	 * Output order of the components; writeCap relies on index 1 being "Directory.cap" and index
	 * 10 being "Descriptor.cap", so reordering this list changes those checks.
	 */
	static String[] referenceOrder = {
        "Header.cap", "Directory.cap", "Import.cap", "Applet.cap", "Class.cap",
        "Method.cap", "StaticField.cap", "Export.cap", "ConstantPool.cap", "RefLocation.cap", 
        "Descriptor.cap" 
    	};

    	/* Size of each component, in reference order */
    	static int[]	componentSize = new int[referenceOrder.length];

    	/* Extra sizes */
    	static int	preLinkSize;
    	static int	linkInfoSize;
    	static int	postLinkSize;
    	static int	image_size;

    	static int	array_init_count;
    	static int	array_init_size;
    	static int	num_applets;
    	static int	num_imports;
    	static int 	static_space;

    	/* Verbose flag (unused) */
    	static boolean          verbose = false;
    
    	/* Version information */
    	static int MAJOR_VERSION = 2;
    	static int MINOR_VERSION = 2;
    	static String BANNER = "Gemplus\n\tOberthur Card Systems\n\t\t\t\tSchlumberger\n\n"
		+ "(I)nteroprable (J)ava Card (C)AP File Generator Version "
		+ MAJOR_VERSION + "." + MINOR_VERSION;
    	static String EXTENSION = ".ijc";
     	static String EXPLANATION =
        	"-- Place cap components in reference order\n" +
	  	"  (no Descriptor component) in binary file --";
     	static String USAGE = "usage: cap2ijc [-options] jar/cap";
   	static String compName; /* Name of the component currently being written */

  	/**
   	* Write out the cap in the order specified in referenceOrder
   	*/ 
  	static void writeCap(DataOutputStream os, ZipFile zip) throws ZipException, IOException{
 		/* Iterate through the components in the reference order, because
       		 * they are not necessarily in the ZipFile in that order,
		 * and record the size of each one */

		ZipEntry zentry;
        	/* Write each component */
        	try {
        	for (int i = 0; i < referenceOrder.length; i++) { 

            		/* Find the ZipEntry for this component */
            		zentry = getZipEntry(zip, i);

            		if (zentry != null) {

                		String entryName = zentry.getName();
          	      		// ZipEntry.getSize returns -1 when the size is unknown, and the cast keeps
          	      		// that value.
          	      		componentSize[i] = (int) zentry.getSize();
                		compName = entryName.substring(entryName.lastIndexOf('/') + 1,entryName.length());
                		// A Descriptor component that is present is still skipped without
                		// -descriptor, and its size is recorded as 0, as for a missing component.
                		if ((compName.equals(referenceOrder[10])) 
 	                       		&& (descriptorOn == false)) {
                    			componentSize[i]=0;}
               		else {			
                		InputStream zis = zip.getInputStream(zentry);
				zipEntryToBin(os, zis);
				zis.close();
                 	}
         		} else /* zentry == null */
                			componentSize[i]=0;  
			}
        // Non-standard components are appended after all reference-order components, in the order
        // they appear in the zip.
        if (customOn == true){  //custom on
		custom(os, zip);
        }

        } finally {
        zip.close();
        }
    }

    /** 
     * Copies everything from the <code>InputStream</code> into the
     * <code>OutputStream</code>.
     */
     static void zipEntryToBin(OutputStream os, InputStream zis) throws IOException {

        /* Copy data from the InputStream into the bin file */
        /* Transfer bytes from the InputStream to the bin file*/
        byte[] buf = new byte[CHUNK_SIZE];
        int read;
        while ((read = zis.read(buf, 0, buf.length)) != -1) {
		/* Directory component without descriptor: clear the Descriptor component size */
          	if ((compName.equals(referenceOrder[1])) && (descriptorOn == false)) {
			// Offsets 23 and 24 hold the two-byte Descriptor entry of the Directory's component
			// size table (after the tag, the component's own size and ten earlier entries), and
			// are counted from the start of the buffer. Zeroing them keeps the table consistent
			// with writeCap, which leaves the Descriptor component out unless -descriptor is
			// given.
			buf[23]=0;
			buf[24]=0;
	  	}
    	  /* Writing out the contents of the buffer */
          os.write(buf, 0, read);     
    } 
       }
  	/** 
   	 * Give the index of the component, find the <code>ZipEntry</code> for the
   	 * component.
   	 */
      	static ZipEntry getZipEntry(ZipFile zip, int index) {

        	String zName = null;
		ZipEntry zentry;
		Enumeration<? extends ZipEntry> zE = zip.entries();
	        

        while (zE.hasMoreElements()) {
            zentry = zE.nextElement();

            if (!zentry.getName().equals("META-INF/MANIFEST.MF")) {

                /* If zentry is in a package, its name contains a `/',
                 * so we have to parse it out
                 */
                if (zentry.getName().indexOf('/') > 0) { 
                    zName = zentry.getName().substring(
                            zentry.getName().lastIndexOf('/') + 1, 
                            zentry.getName().length());
                } else zName = zentry.getName();
                // Matching uses only the file name after the last '/', so the first entry with
                // that name in any directory is the one returned.
                if (zName.equals(referenceOrder[index])) {
                    return zentry;
                } 
            }
    }
        return null;
    }

     static void custom(DataOutputStream os, ZipFile zip) throws ZipException, IOException{

        String zName=null;
        ZipEntry zentry;

        Enumeration<? extends ZipEntry> zE = zip.entries();

        /* Iterate over all of the zip entries in theJar */
        while (zE.hasMoreElements()) {

	  boolean foundone = true;
          zentry = zE.nextElement();

            if (zentry.getName().equals("META-INF/MANIFEST.MF")) continue;

                /* If zentry is in a package, its name contains a `/',
                 * so we have to parse it out
                 */
                if (zentry.getName().indexOf('/') > 0) { 
                    zName = zentry.getName().substring(
                            zentry.getName().lastIndexOf('/') + 1, 
                            zentry.getName().length());
                } else zName = zentry.getName();
        	// The check covers every reference name, including "Descriptor.cap", so custom never
        	// writes the Descriptor component.
        	for(int i=0; i< referenceOrder.length ; i++){
		  if(zName.equals(referenceOrder[i] )) foundone = false;
		}
		if (foundone) {
			InputStream zis = zip.getInputStream(zentry);
			zipEntryToBin(os, zis);
			zis.close();
		}
    	}   
         }

       /**
    	* Prints usage instructions.
    	*/
    	static void usage() {
        	System.out.println(BANNER);
        	System.out.println(EXPLANATION);
       		System.err.println(USAGE);
        	System.err.println();
       		System.err.println("where options include:");
        	System.err.println(
            	"    -version          print out the version");
    	}
    	/** 
	* Reads in the argument after the current one which specifies an option.
    	*/
    	static String getArg(String[] args, int argNum) {
        	if (argNum >= args.length) {
            		usage();
            		return null;
        	} else {
	    		return args[argNum];
        	}
    	}

   	 /**
   	  * main2 does the work without exiting, and main always exits with status 0, even after an
   	  * error message.
   	  */
   	 public static void main(String[] args) {
		main2(args);
		System.exit(0);
	 }
    	public static void main2(String[] args) {
       		if (args.length == 0) usage();
		String cap_file = null;
		String                              capPath = null;
		String                              outputName = null;

        	for (int i = 0; i < args.length; i++) {
 			if (args[i].startsWith("-")) {
		    		if (args[i].equals("-p")) {
                			// Pre-increment consumes the value after "-p" so it is not read as a
                			// file name.
                			System.out.println("debugging " + getArg(args, ++i));
            			}
				else if (args[i].equals("-version")) {
					System.out.println(BANNER); 
			     	}else if (args[i].equals("-descriptor")) {
					descriptorOn = true;
				}else if (args[i].equals("-custom")) {
					customOn = true;
			 	}
				else {
                			usage();
            			}
        		} else {
                		// The post-increment also consumes the argument after the file name, so
                		// that argument is never read as an option.
                		cap_file = args[i++];
				try {
					capPath = new File(cap_file).getCanonicalPath();
				} catch(IOException ex) {
					System.out.println(ex.getMessage());
				}
				/* output name is the input name without its extension */
				// The output path is the input path without its last extension, which keeps the
				// output beside the input. Example: "out/pkg/a.cap" becomes "out/pkg/a", giving
				// "out/pkg/a.ijc". A file name with no extension is kept whole.
				int dot = cap_file.lastIndexOf('.');
				if (dot <= cap_file.lastIndexOf(File.separatorChar)) dot = cap_file.length();
				outputName = cap_file.substring(0,dot);
			}
		}	
	

		// If no file argument was given, or its canonical path could not be resolved, nothing is
		// written.
		if (capPath == null) {
             		return;
        	}
        	String versionsettings = BANNER;
	        
		if (descriptorOn == true)
             		versionsettings+= " with descriptor component\n";

		if (customOn == true)
             		versionsettings+= " with custom component\n";

        	System.out.println(versionsettings);
        
        	try {
            		DataOutputStream out = new DataOutputStream(
				new FileOutputStream(outputName + EXTENSION));

                	if (out != null) {

                    	/* Explain the format to the user on stdout */
                    		System.out.println(EXPLANATION);
                    		// writeCap closes the ZipFile when it is done, even after an error.
                    		try {
                    		writeCap(out, new ZipFile(capPath)); 
                    		} finally {
                    			out.close();
                    		}
                    		System.out.println();

                    	System.out.println("\ngenerated " + outputName + EXTENSION);
                	}
		} catch (ZipException ze) {
			System.out.println(ze.getMessage());
		} 
		catch (IOException ioe) {
                	System.out.println(ioe.getMessage());
		}
	}

} /****************end of class ******/
