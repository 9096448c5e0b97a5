/*
 * Cleans up text files: each file is read into one string with its line breaks dropped, pushed
 * through a fixed chain of literal replacements and regex-driven rewrites, and then appended to an
 * output file. processDirectory hands each regular file of a folder to processFile. processFile
 * calls readFile first, then alternates between inline match-and-rebuild passes, splitAndReplace,
 * normalizeText and plain replace calls, then runs deleteTextSnippets, and finally calls
 * writeFile. Each step takes the current string and returns a new one, so the order of the steps
 * decides the result, because later patterns see text that earlier ones already changed.
 */
package app.welderia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declares no fields, so every method works only on its arguments and the files it is given, and
 * calls on one instance do not affect each other.
 */
public class TextFileCleaner {

	/**
	 * Runs the whole cleanup for one file and returns the output name it derived. The passes below
	 * run strictly in sequence, each reading the string left by the previous one. Read errors do
	 * not stop it: readFile returns an empty or partial string, which is still processed and
	 * written.
	 */
	public String processFile(File fline)
	{
		// read text file
		String db = readFile(fline);	

		// A Matcher stays bound to the string it was created from, so every later pass builds a
		// new pattern and matcher after db has changed.
		Pattern p = Pattern.compile("");
		Matcher m = p.matcher(db);
		
		// Splitting on the same pattern yields the text between matches, so parts and matches
		// alternate: cb[0], first match, cb[1], second match, and so on. String.split drops
		// trailing empty parts, so after cb[0] there can be more matches than parts.
		String[] cb = db.split("");// split file
		// Stays empty if split returns no parts, which happens when the whole text is covered by
		// matches; the output is then empty.
		String fs= "";
		// Index of the next split part to append; it starts at 1 because cb[0] is placed before
		// the loop.
		int spn = 1;
		if(cb.length>0)
		{
			fs = cb[0];
		   	// Rebuild loop: for text xAyBz whose matches are A and B, split gives [x, y, z], so fs
		   	// grows from x to x+A'+y to x+A'+y+B'+z, where A' and B' are the rewritten matches.
		   	while (m.find()) 
		   	{
		   		String s = m.group(); //get matched part
		   		// These replacements act only on the matched text, each on the result of the
		   		// previous one, so their order matters; the text between matches is copied
		   		// unchanged.
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		s=s.replace("", "");
		   		
		   		// The else branch covers matches after the last kept part, such as a match at the
		   		// very end of the text whose trailing empty part split removed.
		   		if(spn<cb.length)
		   		{
		   			fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();	   			
		   		}
		   		else //reached last split part
		   		{
		   			fs= new StringBuilder().append(fs).append(s).toString();
		   		}
		   		spn++; // part indicator
		   	}
		}

		// db now holds the rebuilt text and is the input for every following step.
		db = fs;

		// Each of the next three calls applies the same match-and-rebuild scheme through
		// splitAndReplace with its own pattern and replacement pair; each runs on the output of
		// the one before.
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		
		fs= "";
		// Second inline pass, built on the text left by the three splitAndReplace calls; a single
		// replacement is applied inside each match.
		p = Pattern.compile("");
        m = p.matcher(db);
        
        // Split on the same pattern as the matcher so that the parts line up with the matches.
        cb = db.split("");// split file
        
    	spn = 1;
	   	if(cb.length>0)
	   	{
	   		fs = cb[0];
	   		while (m.find()) 
	   		{		  
	   			String s = m.group(); 
	   			s=s.replace("", "");
	   
	   			// Same part-or-tail choice as in the first pass: a part is appended only while one
	   			// is left.
	   			if(spn<cb.length){
	   				fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();
	   			}
		   			else
	        		{
	        			fs= new StringBuilder().append(fs).append(s).toString();
	        		}
	    			
	    		spn++; // part indicator
	        }  
    	}
	   	
		db = fs;
		// normalizeText runs between the second and third passes, so the third pass matches
		// against the normalized text.
		db = normalizeText(db);
		fs= "";
		// Third pass, again one replacement inside each match, on the normalized text.
		p = Pattern.compile("");
	    m = p.matcher(db);
	    
	    cb = db.split("");// split file
	    
	    spn = 1;
	    if(cb.length>0){
			fs= cb[0];

		while ( m.find() ) {			  
			String s = m.group(); 
	   
			s=s.replace("", "");
	   
	   
	   		// When split has dropped trailing empty parts, the last matches are appended without a
	   		// following part.
	   		if(spn<cb.length){
	   			fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();
	   		}
			  
			else
			{
				fs= new StringBuilder().append(fs).append(s).toString();
				}
			    	
			spn++; // part indicator
			  
	   
			}
	    }
		db = fs;
		
		fs= "";
		// Fourth pass: each match loses its first two characters and the rest is uppercased, so a
		// match such as ab-c becomes -C in the rebuilt text.
		p = Pattern.compile("");
	    m = p.matcher(db);
	    
	    cb = db.split("");// split file
	    
	    spn = 1;
	    if(cb.length>0)
	    {
			fs = cb[0];
	  
	
			while ( m.find() ) 
			{			  
				String s = m.group();
				// Precondition: every match must be at least two characters long, because
				// substring(2) throws StringIndexOutOfBoundsException on a shorter one, and that
				// exception leaves processFile.
				s=s.substring(2);
				s=s.toUpperCase();
				// The text between matches keeps its case; only the shortened matches are
				// uppercased.
				if(spn<cb.length)
				{  
					fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();
				}
				else
				{
					fs= new StringBuilder().append(fs).append(s).toString();
				}			    	
				spn++; 
			}
		}
		db = fs;

		fs= "";
		// Fifth pass, on the output of the fourth: same idea, but only the first character is
		// dropped, so a match such as xa becomes A.
		p = Pattern.compile("");
	    m = p.matcher(db);
	    cb = db.split("");// split file
	    spn = 1;
	    if(cb.length>0)
	    {
			fs = cb[0];
	  
	
			while ( m.find() ) 
			{			  
				String s = m.group();
				// An empty match would make substring(1) throw, so the pattern must match at least
				// one character.
				s=s.substring(1);
				s=s.toUpperCase();
				if(spn<cb.length)
				{
					fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();
				}
                
				else
				{
					fs= new StringBuilder().append(fs).append(s).toString();
				}
			    	
		spn++; // part indicator
			  
	   
			}
	    }
		// From here on, db has passed both uppercasing passes, so the literal replacements below
		// see the uppercased letters.
		db = fs;		

		
		// Literal replacements over the whole text, not limited to matches, applied in order.
		db=db.replace("", "");
		db=db.replace("", "");
		db=db.replace("", "");
		db=db.replace("", "");
		db=db.replace("", "");
		db=db.replace("", "");
		db=db.replace("", "");

		// Pattern-limited replacement that runs just before the marker search below, so it can
		// change where that marker is found.
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});

		// Index of the first occurrence of the marker searched for here; -1 skips the whole block.
		int sx = db.indexOf("");
		if(sx>=0) // move the text after the last marker before the first marker together with the rest
		{		
			// lb is the text before the marker and hb the text from the marker on; together they
			// are db again.
			String lb = db.substring(0,sx);
			String hb = db.substring(sx,db.length());
			// Last occurrence of a second marker inside lb only, so it always lies before sx.
			int chi = lb.lastIndexOf("");
			if(chi>=0)
			{
				String cbt = lb.substring(chi,lb.length());
				cbt = new StringBuilder().append("").append(cbt).append(hb).toString();
				// Because lb plus hb equals db, the net effect is to insert the literal at index
				// chi. With db 50 characters long, sx = 30 and chi = 12, db becomes db[0,12) +
				// literal + db[12,50). If the second marker is not found before sx, db is left
				// unchanged.
				db =new StringBuilder().append(lb.substring(0,chi)).append(cbt).toString();				
			}			
		}
		
		// Whole-text replacements that run after the insertion above, so they also see the
		// inserted literal.
		db=db.replace("","");
		db=db.replace("","");
		db=db.replace("","");
		db=db.replace("","" );

		// Whole-text replace calls and pattern-limited splitAndReplace calls alternate from here
		// on. The pattern-limited ones change text only inside matches of their target, so the
		// same literal can be replaced in one context and kept in another.
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=db.replace("","");
		db=db.replace("","");
		db=db.replace("","");
		// Two replacement pairs, applied to each match in array order, so the second pair sees the
		// output of the first.
		db=splitAndReplace(db,"",new String[]{"",""},new String[]{"",""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=db.replace("","");
		db=db.replace("","");
		db=db.replace("","");
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=db.replace("","");
		// Replaces matched text with CRLF line breaks. Since readFile joins all lines without
		// separators, this step puts line breaks back into the output.
		db=splitAndReplace(db,"",new String[]{""},new String[]{"\r\n"});
		db=db.replace("","");
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		// These replace calls run after the CRLF step, so they also see the inserted line breaks.
		db=db.replace("","");
		db=db.replace("","");
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		// Last of the pattern-limited calls before the final inline pass; each one still runs on
		// the result of the one before.
		db=splitAndReplace(db,"",new String[]{""},new String[]{""});
		
		
		fs= "";
	    // Sixth pass: a long ordered chain of replacements inside each match of this pattern.
	    p = Pattern.compile("");
        m = p.matcher(db);
        
        cb = db.split("");// split file
        
        spn = 1;
        if(cb.length>0)
        {
			fs = cb[0];
	    
		   while ( m.find() ) 
		   {		  
		    	String s = m.group(); 
 	    	// Each replacement runs on the match as changed by the ones above it, so moving a line
 	    	// can change what later lines find.
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	s=s.replace("", "");
 	    	// The last step of the chain, which replaces its target with a single space.
 	    	s=s.replace("", " ");
	    	
 	    	// Same part-or-tail choice as in the earlier passes.
 	    	if(spn<cb.length)
 	    		fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();
 	    	else
 	    		fs= new StringBuilder().append(fs).append(s).toString();
	    		 	    	
 	    	spn++; // part indicator
		  
        
		   }
        }
		db = fs;		
		// deleteTextSnippets runs after all the passes, so it searches for its markers in fully
		// rewritten text.
		db = deleteTextSnippets(db);
		
		// write to file

		writeFile(fline.getParent()+"" + fline.getName().replace("", "").replace("", ""), db);

		// Returns the same transformed name that was used to build the output path, computed again
		// from fline; processDirectory ignores it.
		return fline.getName().replace("", "").replace("", "");
	}
	
	/**
	 * Processes every file directly inside the given directory.
	 */
	public void processDirectory(File fc)
	{
		// A path that does not exist does nothing: no exception and no output.
		if(fc.exists()){ // check if file exists
		    	
			// listFiles returns null if fc is not a directory or cannot be read; the loop
			// condition checks for that.
			File[] fl = fc.listFiles(); // get all files in the given directory
		    	
			// listFiles does not promise any order, so files are processed in the order the file
			// system reports. Because writeFile appends, if two inputs map to the same output
			// name, their texts end up in one file in that order.
			for(int i = 0;fl != null && i<fl.length;i++){
				// Only regular files directly inside fc are processed; subdirectories are skipped,
				// not descended into.
				if(fl[i].isFile()){
					// The returned output name is discarded here.
					processFile(fl[i]);
				}	
			}
		}
		
	}
	/**
	 * Reads fcd line by line into one string. readLine strips the line terminators and nothing is
	 * added between lines, so the lines run together. On FileNotFoundException or IOException, the
	 * stack trace is printed and the text read so far is returned, possibly empty.
	 */
	public String readFile(File fcd)
	{
		//read text file function (input: actual file; return: simple string without line breaks)
				StringBuffer textTarget = new StringBuffer();
				// Declared outside the try so that the finally block can close it.
				BufferedReader br = null;
			    
			      try {
					String zeile;  
			        // FileReader decodes the bytes with the platform default charset.
			        br = new BufferedReader(new FileReader(fcd)); 
			        
			        while (true) { // loop until the file ends
			        	
			            // readLine returns null only at the end of the stream; that is the loop's
			            // only normal exit.
			            zeile = br.readLine();
			            if(zeile==null) // abort if file has ended
			            	break;
			            else                		
			            {
			            	// The cuts below test lbr > 0, not >= 0: a marker whose first
			            	// occurrence is at index 0 does not cut the line, even if it occurs
			            	// again further on.
			            	int lbr = -1;  
			            	// cut the line at the first marker found
			            	lbr = zeile.indexOf("");
			            	if(lbr>0)
			            		zeile=zeile.substring(0,lbr);		
			            	// The cuts run in sequence, each on the already shortened line, so the
			            	// line ends before the earliest of these markers that is found past
			            	// index 0.
			            	lbr = zeile.indexOf("");
			            	if(lbr>0)
			            		zeile=zeile.substring(0,lbr);	
			            	lbr = zeile.indexOf("");
			            	if(lbr>0)
			            		zeile=zeile.substring(0,lbr);
			            	// Whole-line replacements, run after the cuts so they only touch the
			            	// part that was kept, each on the result of the previous one.
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", ""); 
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");
			            	zeile = zeile.replace("", "");			            	
					    	// replace only in the part from the marker on
					    	lbr = zeile.indexOf("");
					    	// As with the cuts, index 0 counts as not found, so a line that starts
					    	// with the marker gets no replacement here. Text before lbr is kept as
					    	// is; only the tail from the marker on is rewritten.
					    	if(lbr>0)
					    	{
					    		String s2 = new StringBuilder().append(zeile.substring(0,lbr)).append(zeile.substring(lbr,zeile.length()).replace("","")).toString();
					    		zeile = s2;
					    	}	
					    	// The index is taken on the line as changed by the previous step, so
					    	// that step's edits can move this marker.
					    	lbr = zeile.indexOf("");
					    	if(lbr>0)
					    	{
					    		String s2 = new StringBuilder().append(zeile.substring(0,lbr)).append(zeile.substring(lbr,zeile.length()).replace("","")).toString();
					    		zeile = s2;
					    	}	
			            	// Appended with no separator, so a line ab followed by a line cd gives
			            	// abcd.
			            	textTarget.append(zeile);
			        
	    
					    	}	            
			        }
			        
			    }
			    catch (FileNotFoundException e1) {      
			        // Only printed; the method still returns whatever was read before the failure.
			        e1.printStackTrace();
			    }
			    
			    catch (IOException e2) {
			        e2.printStackTrace();
			    } 
			    finally { // close stream
			        // br is null if opening the file failed, so there is nothing to close.
			        if (br != null) {
			            try {
			                br.close();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
				 }
			    }   
			    // Returns an empty string for an empty or unreadable file.
			    return textTarget.toString();
		
	}
	/**
	 * Unwraps each section between an opening and a closing marker and cleans its content, then
	 * removes a fixed list of strings from the whole text. The offsets of 4 treat both markers as
	 * four characters long: the content runs from i1+4 to i2, and the text resumes at i2+4.
	 */
	public String deleteTextSnippets(String cs)
	{
		// Both positions are first occurrences in the current text; they are searched again after
		// each rewrite.
		int i1 = cs.indexOf("");
	    int i2 = cs.indexOf("");
	    // unwrap each enclosed section and clean its content
	    while(i1>=0 && i2>0 && i2>=i1+4)
	    {
	    	  // The loop runs only while the closing marker starts at least 4 characters after the
	    	  // opening one. With i1 = 10 and i2 = 20, st is cs[14,20) and the result is cs[0,10)
	    	  // + cleaned st + cs[24,end). A closing marker placed before the opening one ends the
	    	  // loop and leaves later pairs untouched.
	    	  String st = cs.substring(i1+4, i2);
	    	 	  
	    	  // Three replacements applied only to the enclosed content, in order; the text
	    	  // outside the markers is not touched here.
	    	  st = st.replace("", "");	    	  
	    	  st = st.replace("", "");
	    	  st = st.replace("", "");
	    	  // The rebuild leaves out both markers of the pair, and the loop goes on with the
	    	  // first pair in the new text.
	    	  cs = new StringBuilder().append(cs.substring(0, i1)).append(st).append(cs.substring(i2+4,cs.length())).toString();				    	  
	    	  i1 = cs.indexOf("");			    	 			    	
	    	  i2 = cs.indexOf("");			    	 
	    }
	    // Eleven strings that are removed from the whole text after the unwrapping.
	    String[] fl = {"","","",
	    	  		"","",
	    	  		"","","",
	    	  		"","",""};
		   	
	    // Applied in array order, each to the result of the one before, so a later entry can match
	    // text that an earlier removal joined together.
	    for(int i = 0; i<fl.length; i++){
	    	cs = cs.replace(fl[i], "");
	    }

	    // Returns the text unchanged if no marker pair and no listed string occurs.
	    return cs;		    		
		
	}
	   /**
	    * Appends fd to the file at path fi and creates the file if it is missing. Because
	    * FileOutputStream is opened with append set to true, running processFile twice on the same
	    * input writes its text twice. Any exception is printed and swallowed, so callers cannot
	    * tell that the write failed.
	    */
	   public void writeFile(String fi, String fd)
	   {  //write text file function (input: destination file, string which has to been written), appends to an existing file
		   	// Only wraps the path; nothing on disk is touched until the stream opens.
		   	File ft = new File(fi); // create file with name
		   	try {
				// The second argument names the charset used to encode the characters.
				Writer opfile = new OutputStreamWriter(new FileOutputStream(ft,true),"");
				// Writes fd.length() characters from offset 0, which is the whole string.
				opfile.write(fd.toCharArray(),0,fd.length());
				// Closing flushes the buffered characters to the file.
				opfile.close();			
			} catch (Exception e) {
				e.printStackTrace();
			}		   	

	   }
	   /**
	    * Applies a fixed sequence of literal replacements to the whole text and returns the
	    * result. Each call works on the output of the one before, so reordering them can change
	    * the result when one replacement produces text that a later one searches for. The blank
	    * lines only group the calls; every call runs, with no condition.
	    */
	   public String normalizeText(String txtneu)
	   {
		   
		    // String.replace takes both arguments literally, not as a regex, and replaces
		    // occurrences from left to right without rescanning the inserted text: replacing aa
		    // with a in aaaa gives aa, not a.
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("", "");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");

		    // Second group, run on the text the first group already changed; a string searched for
		    // here has to survive the first group's edits to be found.
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");

		    // Third group, again seeing the results of both earlier groups.
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");	    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");		    
		   
		    // A single call between two groups, run in the same fixed order as the others.
		    txtneu=txtneu.replace("","");

		    // Fourth group, applied after every earlier replacement.
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");

		    // Another single call, placed just before the last group.
		    txtneu=txtneu.replace("","");

		    // Last group; what it produces is what the third inline pass in processFile matches
		    // against.
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
		    txtneu=txtneu.replace("","");
					    
		   // Never returns null when given a string; text with none of the targets comes back
		   // unchanged.
		   return txtneu;
		   

	   }
	   
	   
	   
	   // Rebuilds the text, applying the given replacements only to the parts matching target.
	   public String splitAndReplace(String txtneu, String target, String[] anzuschauen, String[] rep)
	   {
		    Pattern.compile(target).matcher(txtneu);
	        // target is a regex: Pattern.compile and split both interpret it, so they agree on
	        // where the matches fall.
	        Matcher m = Pattern.compile(target).matcher(txtneu);
	        
	        // The parts between matches; split drops trailing empty parts, which the else branch
	        // below makes up for.
	        String[] cb = txtneu.split(target);// split file
	        
	    	// Starts at 1 because cb[0] is placed before the loop.
	    	int spn = 1;
	    	String fs;
	        // split returns no parts when the whole text is covered by matches, for example aaa
	        // split on a; the method then returns an empty string.
	        if(cb.length>0)
	        {
			fs = cb[0];	       
			
		while ( m.find() ) 
		{		  
			String s = m.group(); 
			
			// anzuschauen and rep are paired by index, so rep needs at least as many entries as
			// anzuschauen or ArrayIndexOutOfBoundsException is thrown. The pairs run in array
			// order on the matched text only.
			for(int i = 0; i<anzuschauen.length; i++){
	   			s=s.replace(anzuschauen[i], rep[i]);
			}
			
	   
		// While parts remain, each rewritten match is followed by the next part; a match beyond
		// the last part is appended on its own.
		if(spn<cb.length)
		{
			fs= new StringBuilder().append(fs).append(s).append(cb[spn]).toString();
		}
	  
		else
		{
			fs= new StringBuilder().append(fs).append(s).toString();
		}		    	
	    	
	    	spn++; // part indicator
		  
	   
		}
	        }

			else { fs="";}		   		  
		   	// Text between matches comes back unchanged; only the matched stretches are rewritten.
		   	return fs;	   
	   }	   
}
