/*
 * Holds the CSV export state for one window: the chosen file, an on/off flag and the open writer.
 * parcourir picks and checks a destination and enables the start button. csvStartBtn toggles
 * between opening the file with a header line and closing it. logOneCSVLine appends one row per
 * animation tick. Any exception goes to csvCloseOnError, which resets the button and disables it,
 * clears the flag and closes the writer.
 */
package ihm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.swing.JFileChooser;

class CSV {
	private Affichage display;
	
	CSV(Affichage f) {
		display = f;
	}
	
	private File csvFile = null;
	private boolean csvLogging = false;
	private BufferedWriter csvWriter = null;
	/**
	 * Both shown callers read this while holding the lock on this object, so the check and the
	 * following write cannot be split by a toggle.
	 */
	boolean isCsvLogging() {return csvLogging;};
	
	  void parcourir() {
	    JFileChooser chooser = new JFileChooser();
	    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
	    int returnVal = chooser.showSaveDialog(display);
	    if(returnVal == JFileChooser.APPROVE_OPTION) {
	       csvFile = chooser.getSelectedFile();
	       // A file that exists must be writable; a new file needs a writable parent directory.
	       // Otherwise the selection is dropped and the start button is disabled.
	       if ((csvFile.exists() && !csvFile.canWrite()) 
		       || (!csvFile.exists() && !csvFile.getParentFile().canWrite()))
	       {
	    	     csvFile = null;
	             display.setCsvStartBtnEnabledness(false);
	    	   }
	       else
	       try
	       {
	            display.setCsvFieldText(csvFile.getCanonicalPath());
	            display.setCsvStartBtnEnabledness(true);
	       }
	       catch (Exception exc)
	       {}
	    }
	  };
	  
	  /**
	   * The button is disabled here, and only a new parcourir selection enables it again.
	   */
	  private void csvCloseOnError() {
	    display.setCsvStartBtnText("Start CSV logging");
	    display.setCsvStartBtnEnabledness(false);
	    csvLogging = false;
	    try {
	      csvWriter.close();
	    } catch (Exception e) {}
	  }
	  
	  /**
	   * Synchronized on this object, the same monitor Affichage locks before checking
	   * isCsvLogging, so a toggle never interleaves with a row write.
	   */
	  synchronized void csvStartBtn(double[][] part, List<TraceCourbe> lesCourbes) {
	    try {
	      if (!csvLogging) {
	        // The flag is set before the writer is opened, so if opening fails, csvCloseOnError
	        // puts the flag and button back to their stopped state.
	        csvLogging = true;
	        display.setCsvStartBtnText("Stop CSV logging");
	        csvWriter = new BufferedWriter(new FileWriter(csvFile));
	        logCSVTitle(part, lesCourbes);
	      } else {
	        csvLogging = false;
	        display.setCsvStartBtnText("Start CSV logging");
	        csvWriter.close();
	      }
	    } catch (Exception e) {
	      csvCloseOnError();
	    }
	  }
	  
	  private void logCSVTitle(double[][] part, List<TraceCourbe> lesCourbes) {
	    try {
	      String sep="";
	      String line="";
	      for (int i = 0; i < part.length; i++) {
	        // Four columns per particle; for two particles the header starts "x particule 0 ;y
	        // particule 0 ;vx particule 0 ;vy particule 0;x particule 1 ;…".
	        line += sep + "x particule "+i+" ;"+"y particule "+i+" ;"+"vx particule "+i+" ;"+"vy particule "+i  ;
	        sep = ";";
	      }
	      for (TraceCourbe tc: lesCourbes) {
	        line += ";";
	        // The extra separator leaves an empty column before each curve column, matching the
	        // ";;" used in logOneCSVLine.
	        line += "; "+ tc.getTitle();
	      }
	      // decimal comma for spreadsheet locales
	      line = line.replace('.',',');
	      csvWriter.write(line);
	      csvWriter.newLine();
	    } catch (Exception e) {
	      csvCloseOnError();
	    }
	  }
	  
	  /**
	   * Not synchronized itself; the animation thread calls it while holding this object's lock.
	   */
	  void logOneCSVLine(double[][] part, List<TraceCourbe> lesCourbes) {
	    try {
	      String sep="";
	      String line="";
	      for (int i = 0; i < part.length; i++) {
	        // Each particle row is read as x, y, vx, vy. After the comma replacement, a particle
	        // (1.5, 2.0, 0.1, -0.3) becomes "1,5;2,0;0,1;-0,3".
	        line += sep + part[i][0] + ";" + part[i][1] + ";" + part[i][2] + ";" + part[i][3];
	        sep = ";";
	      }
	      for (TraceCourbe tc: lesCourbes) {
	        line += ";";
	        line += ";"+tc.getLast();
	      }
	      // decimal comma for spreadsheet locales
	      line = line.replace('.',',');
	      csvWriter.write(line);
	      csvWriter.newLine();
	    } catch (Exception e) {
	      csvCloseOnError();
	    }
	  }
}
