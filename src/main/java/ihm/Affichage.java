/*
 * A single Swing window shows a piston chamber, a column of curve panels and buttons to step,
 * animate, move the piston and export CSV. The constructor starts a background thread that loops
 * forever. On each tick it moves the piston by the current step, calls PVNRT.next when playing,
 * writes one CSV row while logging is on, and then sleeps deltaT milliseconds. Buttons only set
 * flags on that thread or call into csvManager. CSV state is locked on csvManager by both the
 * thread and the window-closing handler. Particle arrays are handed straight through to the Piston
 * panel.
 */
package ihm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import moteur.PVNRT;


public class Affichage extends JFrame {
  private BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Replaced in the constructor by a panel of the requested size before the animation thread
   * starts, so the thread never moves this 10×10 instance.
   */
  private Piston lePiston = new Piston(10, 10, 10);
  private JPanel jPanel2 = new JPanel();
  private JPanel jPanel1 = new JPanel();
  private JLabel commentaire = new JLabel();
  private JPanel jPanel3 = new JPanel();
  private JButton nextBtn = new JButton();
  private JButton playBtn = new JButton();
  /**
   * Touched only by the Play button handler on the event thread, and kept equal to
   * animateur.running so the button label matches the thread state.
   */
  private boolean playing = false;
  private JPanel jPanel4 = new JPanel();
  private BorderLayout borderLayout3 = new BorderLayout();
  private JPanel rightSidePanel = new JPanel();
  private JButton compression = new JButton();
  private JButton expansion = new JButton();
  private JButton stopPiston = new JButton();
  private JPanel jPanel6 = new JPanel();
  private JPanel jPanel7 = new JPanel();
  private JLabel jLabel1 = new JLabel();
  private JLabel jLabel2 = new JLabel();
  private GridLayout gridLayout1 = new GridLayout(4,1);
  private List<TraceCourbe> lesCourbes = new ArrayList<TraceCourbe>();
  /**
   * Overwritten by the constructor's dT; it is the animation thread's sleep between ticks, in
   * milliseconds.
   */
  private int deltaT = 50;

  private static Affichage currentAff = null;

  /**
   * Only the first call builds the window, so its width, height, minimum width and delay are fixed
   * from then on. A later call such as getAffichage(20, 5, 2, 100, "B") only retitles and returns
   * the same frame.
   */
  public static  Affichage getAffichage(int largeur, int hauteur,
                                        int largmin, int dT, String titre) {
    if (currentAff == null) {
      currentAff = new Affichage(largeur,hauteur,largmin,dT);
    }
    currentAff.setTitle(titre);
    return currentAff;
  }

  private Affichage(int largeur, int hauteur, int largmin, int dT) {
    deltaT = dT;
	  // Must come before animateur.start(), because run() reads lePiston at once. animateur and
	  // csvManager, declared further down, already exist here because field initializers run
	  // before the constructor body.
	  lePiston = new Piston(largeur, hauteur, largmin);
	  animateur.start();

	  try  { 
	  	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    jbInit();
	  } 
	  catch (Exception e) { 
	    // A failure only prints the trace; the frame is still centred and shown with whatever part
	    // of the layout was built.
	    e.printStackTrace();
	  }

	  Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	  Dimension frameSize = getSize();
	  if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
	  if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
	  // The frame is centred from jbInit's 700×500 size, clipped to the screen; on a 1920×1080
	  // screen the top-left corner lands at (610, 290).
	  setLocation((screenSize.width - frameSize.width) / 2,(screenSize.height - frameSize.height) / 2);
	  setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	  // Closing the window first stops CSV logging, so the buffered lines reach the file.
	  addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(java.awt.event.WindowEvent e) {
	      synchronized (csvManager) {
	        if (csvManager.isCsvLogging()) csvManager.csvStartBtn(lePiston.getParticules(), lesCourbes);
	      }
	    }
	  });
	  setVisible(true);
  }
  
  /**
   * Declared after the constructor, but like every field initializer these run before the
   * constructor body, so jbInit can use them.
   */
  private GridLayout gridLayout2 = new GridLayout();
  private JPanel jPanel8 = new JPanel();
  private JButton parcourirBtn = new JButton();
  private JLabel jLabel3 = new JLabel();
  private JTextField csvField = new JTextField();
  private JButton csvStartBtn = new JButton();
  private JLabel jLabel4 = new JLabel();
  private JPanel jPanel9 = new JPanel();
  
  private void jbInit() throws Exception  {
    getContentPane().setLayout(borderLayout1);
    setSize(new Dimension(700,500));
    setMinimumSize(new Dimension(650,400));
    nextBtn.setText("Next");
    playBtn.setText("Play");
    // With gridLayout2 set to 3 rows below, the order of the three add calls fills the rows top to
    // bottom: controls, CSV export, comment line.
    jPanel2.setLayout(gridLayout2);
    nextBtn.addActionListener(new ActionListener()	{
        public void actionPerformed(ActionEvent actionEvent)	{
          PVNRT.next(Affichage.this);
        }
      });
    playBtn.addActionListener(new ActionListener()	{
        public void actionPerformed(ActionEvent actionEvent) {
          if (playing) {
            animateur.off();
            playBtn.setText("Play");
            playing=false;
          } else {
            animateur.on();
            playBtn.setText("Stop");
            playing=true;
          }
        }
      });
    jPanel4.setLayout(borderLayout3);
    compression.setText("Compression");
    compression.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        compression_actionPerformed(e);
      }
    });
    expansion.setText("Expansion");
    expansion.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        expansion_actionPerformed(e);
      }
    });
    stopPiston.setText("Stop");
    stopPiston.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopPiston_actionPerformed(e);
      }
    });
    jPanel6.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    jPanel7.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    jLabel1.setText("Particules");
    jLabel1.setFont(new Font("Dialog", Font.BOLD, 11));
    jLabel2.setText("Piston");
    jLabel2.setFont(new Font("Dialog", Font.BOLD, 11));
    commentaire.setText("Utilisez setCommentaire(\"Mon commentaire\") pour afficher du texte ici.");
    jPanel1.add(commentaire, null);
    jPanel7.add(jLabel1, null);
    jPanel7.add(nextBtn, null);
    jPanel7.add(playBtn, null);
    jPanel3.add(jPanel7, null);
    jPanel6.add(jLabel2, null);
    jPanel6.add(compression, null);
    jPanel6.add(stopPiston, null);
    jPanel6.add(expansion, null);
    jPanel3.add(jPanel6, null);
    jPanel9.add(jLabel4, null);
    jPanel9.add(jLabel3, null);
    jPanel9.add(csvField, null);
    jPanel9.add(parcourirBtn, null);
    jPanel9.add(csvStartBtn, null);
    jPanel8.add(jPanel9, null);
    // The BorderLayout constraints passed here have no effect under a GridLayout; only the add
    // order decides the row.
    jPanel2.add(jPanel3, BorderLayout.CENTER);
    jPanel2.add(jPanel8, null);
    jPanel2.add(jPanel1, BorderLayout.SOUTH);
    getContentPane().add(jPanel2, BorderLayout.SOUTH);
    // Zero rows lets the single column from the constructor govern until addCourbe sets the row
    // count explicitly.
    gridLayout1.setRows(0);
    gridLayout1.setVgap(10);
    gridLayout2.setRows(3);
    parcourirBtn.setText("Parcourir ...");
    parcourirBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
    	  csvManager.parcourir();
      }
    });
    jLabel3.setText("Fichier destination :");
    csvField.setColumns(15);
    csvStartBtn.setText("Start CSV logging");
    // Stays disabled until parcourir accepts a writable file, so csvStartBtn cannot open a writer
    // on a null file from the UI.
    csvStartBtn.setEnabled(false);
    csvStartBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
    	  csvManager.csvStartBtn(lePiston.getParticules(),lesCourbes);
      }
    });
    jLabel4.setText("Export CSV");
    jLabel4.setFont(new Font("Dialog", Font.BOLD, 11));
    jPanel9.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    rightSidePanel.setLayout(gridLayout1);
    rightSidePanel.setPreferredSize(new Dimension(200, 500));
    rightSidePanel.setBorder(new EmptyBorder(10,10,10,10));
  
    jPanel4.add(lePiston, BorderLayout.CENTER);
    jPanel4.add(rightSidePanel, BorderLayout.EAST);
    getContentPane().add(jPanel4, BorderLayout.CENTER);
  }

  public void addCourbe(TraceCourbe courbe) {
    // The row count grows with each curve; after three calls it is 3, and the 500-pixel side panel
    // is split into three cells with 10-pixel gaps.
    gridLayout1.setRows(gridLayout1.getRows() + 1);
    rightSidePanel.add(courbe);
    // Relayouts the centre area so a curve added after the frame is visible appears immediately.
    jPanel4.validate();
    // This list is passed to CSV, so the header and every logged row gain a column for this curve.
    lesCourbes.add(courbe);
  }

  public void setParticules(double[][] p)
  {
	  lePiston.setParticules(p);
  }

  public double[][] getParticules()
  {
	  return lePiston.getParticules();
  }

	public double getLarg()
	{
		// Returns the piston's current x position in chamber units, not the fixed chamber width.
		return lePiston.getPiston();
	}
	
	public int getHaut()
	{
		return lePiston.getChHg();
	}

	public void setCommentaire(String commentaire) {
		this.commentaire.setText(commentaire);
	}
	
	
	/**
	 * Package-private hooks that let CSV update the export controls without touching the
	 * components.
	 */
	void setCsvStartBtnEnabledness(boolean b) {
		csvStartBtn.setEnabled(b);
	}
	
	void setCsvStartBtnText(String s) {
		csvStartBtn.setText(s);
	}
	
	void setCsvFieldText(String s) {
		csvField.setText(s);
	}
	
  private void compression_actionPerformed(ActionEvent e) {
    animateur.compression();
  }
  
  private void expansion_actionPerformed(ActionEvent e) {
    animateur.expansion();
  }

  private void stopPiston_actionPerformed(ActionEvent e) {
    animateur.stopPiston();
  }

  private Animateur animateur = new Animateur();
  /**
   * The animation thread. Its setters are synchronized, but the fields are volatile, so the
   * unsynchronized run loop sees each change on its next tick.
   */
  class Animateur extends Thread {
    volatile boolean running = false;
    /**
     * Chamber units per tick. At ±0.01 and deltaT = 50 ms, the piston travels 0.2 units per second
     * until it hits a bound.
     */
    volatile double deltaPiston = 0.0;
    
    public synchronized void on() {
      running=true;
    }

    public synchronized void off() {
    	running=false;
    }
    
    public synchronized void compression() {
      deltaPiston = -0.01;
    }
    
    public synchronized void expansion() {
      deltaPiston = 0.01;
    }
    
    public synchronized void stopPiston() {
      deltaPiston = 0.0;
    }

    public void run() {
      super.run();
      do {
        // Runs on every tick even while paused, so the piston buttons act whether or not Play is
        // on.
        lePiston.movePiston(deltaPiston);
        if(running)PVNRT.next(Affichage.this);
        
        // Held across the check and the write, so Start/Stop CSV logging cannot come in between.
        synchronized (csvManager) {
          if (csvManager.isCsvLogging())
          {
            csvManager.logOneCSVLine(lePiston.getParticules(), lesCourbes);
          }
        }
        try {
          // Interrupts are swallowed and the loop has no exit; the process ends through
          // EXIT_ON_CLOSE.
          sleep(deltaT);
        } catch (InterruptedException e) {}
      } while (true);
    }
  }
  
  /**
   * Receives this frame so it can update the CSV button and field and parent the file dialog.
   */
  private CSV csvManager = new CSV(Affichage.this);

}
