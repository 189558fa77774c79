/*
 * Exercises the gas-chamber simulation through its Swing window and its static engine methods,
 * checking particle motion, kinetic energy, pressure curves, the piston and CSV export. A
 * class-level setup launches the program once and finds the Affichage frame among the open frames.
 * Most tests then overwrite the particles in that same window, so state such as piston width and
 * accumulated curve values carries over between tests. Helpers search the component tree for
 * buttons and fields, click them on the event thread, and poll for timed behaviour such as Play
 * and piston motion. File dialogs are answered from a second thread.
 */
package ihm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import moteur.PVNRT;

/**
 * All tests share the single window that PVNRT.main opens; each sets its own particles.
 */
public class PVNRTTest {

  /**
   * Curve titles use Unicode escapes, so they match the window's titles whatever encoding the
   * source is read with.
   */
  private static final String E_CIN = "E cin\u00e9tique instantan\u00e9e";
  private static final String PR = "Pression instantan\u00e9e";
  private static final String PR_MOY = "Pression moyenne";

  /**
   * If no Affichage frame is open after main, this stays null and every test fails with a
   * NullPointerException.
   */
  private static Affichage aff;
  /**
   * Captured before any test replaces the particles, so the start test sees the initial count
   * whatever order the tests run in.
   */
  private static double[][] particulesDeMain;

  /**
   * JUnit gives each test a fresh directory and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder dossier = new TemporaryFolder();

  @BeforeClass
  public static void ouvrir() {
    PVNRT.main(new String[0]);
    // Frame.getFrames lists the frames the application created, so the window is reached without a
    // reference from main; if several match, the last one wins.
    for (Frame f : Frame.getFrames()) {
      if (f instanceof Affichage) aff = (Affichage) f;
    }
    particulesDeMain = aff.getParticules();
  }

  /**
   * Depth-first search that records a component before its children, in getComponents order;
   * callers depend on this order for curve titles and for get(0).
   */
  private static <T extends Component> List<T> trouver(Container c, Class<T> type) {
    List<T> res = new ArrayList<T>();
    for (Component enfant : c.getComponents()) {
      if (type.isInstance(enfant)) res.add(type.cast(enfant));
      if (enfant instanceof Container) res.addAll(trouver((Container) enfant, type));
    }
    return res;
  }

  /**
   * Matches on the current text prefix, so a button whose label has toggled, such as Play to Stop,
   * is found under its new label.
   */
  private static JButton bouton(String texte) {
    for (JButton b : trouver(aff.getContentPane(), JButton.class)) {
      if (b.getText().startsWith(texte)) return b;
    }
    throw new AssertionError("no button " + texte);
  }

  /**
   * invokeAndWait returns only after the action listener has finished on the event thread; timers
   * it starts keep running afterwards.
   */
  private static void cliquer(JButton b) throws Exception {
    SwingUtilities.invokeAndWait(b::doClick);
  }

  /**
   * Polls at most 200 times every 25 ms, about 5 s in all, then asserts once more so that a
   * timeout fails instead of passing silently.
   */
  private static void attendre(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void startShowsChamberParticlesAndCurves() {
    assertTrue(aff.isShowing());
    assertEquals("Chambre du PV=nRT", aff.getTitle());
    assertEquals(3, particulesDeMain.length);
    List<String> titres = new ArrayList<String>();
    for (TraceCourbe tc : trouver(aff.getContentPane(), TraceCourbe.class)) titres.add(tc.getTitle());
    assertEquals(List.of(E_CIN, PR, PR_MOY), titres);
  }

  @Test
  public void nextStepsNonLinearAndRecordsKineticEnergy() throws Exception {
    // one particle far from the walls, one within GARDE of the left wall
    aff.setParticules(new double[][] {{5, 5, 1, 0}, {0.5, 5, 0, 0}});
    cliquer(bouton("Next"));
    double[][] p = aff.getParticules();
    // A particle away from the walls feels no force: x = 5 + 1*0.2 = 5.2, which shows the time
    // step is 0.2.
    assertArrayEquals(new double[] {5.2, 5, 1, 0}, p[0], 1e-12);
    // force 1/0.5 - 1.5 + 0.5*0.25 = 0.625 over 0.2 gives vx 0.125, then x += 0.125*0.2
    assertArrayEquals(new double[] {0.525, 5, 0.125, 0}, p[1], 1e-12);
    assertTrue(trouver(aff.getContentPane(), JLabel.class).stream()
        .anyMatch(l -> l.getText().startsWith("Algo observ\u00e9 : non lin\u00e9aire")));
    // Half the sum of squared speeds: 0.5*(1 + 0.015625) = 0.5078125.
    assertEquals(0.5 * (1 + 0.125 * 0.125), TraceCourbe.getCourbe(E_CIN).getLast(), 1e-12);
  }

  @Test
  public void meanPressureAveragesTheWholeHistoryIncludingTheNewest() throws Exception {
    aff.setParticules(new double[][] {{0.5, 5, 0, 0}, {5, 5, 0, 0}});
    for (int i = 0; i < 3; i++) cliquer(bouton("Next"));
    double somme = 0;
    // The pressure curve also holds values from earlier tests, and the mean must cover all of
    // them.
    double[] pressions = TraceCourbe.getCourbe(PR).getLinearCopy();
    for (double pr : pressions) somme += pr;
    assertEquals(somme / pressions.length, TraceCourbe.getCourbe(PR_MOY).getLast(), 1e-12);
  }

  @Test
  public void playAdvancesUntilStop() throws Exception {
    aff.setParticules(new double[][] {{5, 5, 1, 0.5}});
    JButton play = bouton("Play");
    cliquer(play);
    assertEquals("Stop", play.getText());
    // Waits until x passes 5.5, which proves that steps are running on their own.
    attendre(() -> aff.getParticules()[0][0] > 5.5);
    cliquer(play);
    assertEquals("Play", play.getText());
    // The pause lets any step already in progress finish before the reference snapshot is taken,
    // so the comparison can use zero tolerance.
    Thread.sleep(150);
    double[] arret = aff.getParticules()[0].clone();
    Thread.sleep(300);
    assertArrayEquals(arret, aff.getParticules()[0], 0);
  }

  @Test
  public void pistonCompressesHoldsAndExpands() throws Exception {
    aff.setParticules(new double[][] {{5, 5, 0, 0}, {9.5, 3, 0, 0}});
    cliquer(bouton("Compression"));
    // A wait below 9.8 proves the piston is moving inward from 10.
    attendre(() -> aff.getLarg() < 9.8);
    cliquer(bouton("Stop"));
    Thread.sleep(150);
    double larg = aff.getLarg();
    Thread.sleep(300);
    assertEquals(larg, aff.getLarg(), 0);
    assertTrue(larg < 10);
    // the particle within 1 of the piston went along with it, the other stayed
    assertEquals(9.5 - (10 - larg), aff.getParticules()[1][0], 1e-9);
    assertEquals(5, aff.getParticules()[0][0], 0);
    cliquer(bouton("Expansion"));
    // Exact equality means expansion must stop exactly at the upper bound of 10.
    attendre(() -> aff.getLarg() == 10);
    cliquer(bouton("Stop"));
  }

  @Test
  public void movePistonStaysWithinItsBoundsAndPushesByTheRealDisplacement() {
    Piston piston = new Piston(10, 10, 4);
    piston.setParticules(new double[][] {{9.5, 5, 0, 0}, {2, 5, 0, 0}});
    // From 10 to 9.7; the particle at 9.5 is pushed by the same 0.3 to 9.2.
    piston.movePiston(-0.3);
    assertEquals(9.7, piston.getPiston(), 1e-12);
    assertEquals(9.2, piston.getParticules()[0][0], 1e-12);
    // The move is clamped at 4, so the real displacement is 5.7 and the particle ends at 3.5; the
    // particle at 2 is untouched.
    piston.movePiston(-100);
    assertEquals(4, piston.getPiston(), 0);
    assertEquals(9.2 - 5.7, piston.getParticules()[0][0], 1e-12);
    assertEquals(2, piston.getParticules()[1][0], 0);
    // Moving back out never pulls particles along.
    piston.movePiston(100);
    assertEquals(10, piston.getPiston(), 0);
    assertEquals(9.2 - 5.7, piston.getParticules()[0][0], 1e-12);
  }

  /** Answers the modal save dialog that Parcourir opens with the given file. */
  private static void choisir(File fichier) throws Exception {
    // The click blocks inside invokeAndWait while the modal dialog is open, so another thread must
    // wait for the chooser and approve it on the event thread.
    Thread reponse = new Thread(() -> {
      try {
        attendre(() -> chooser() != null);
        JFileChooser chooser = chooser();
        SwingUtilities.invokeLater(() -> {
          chooser.setSelectedFile(fichier);
          chooser.approveSelection();
        });
      } catch (InterruptedException e) {}
    });
    reponse.start();
    cliquer(bouton("Parcourir"));
    // Joining makes sure the answer was given before the caller checks the result.
    reponse.join();
  }

  private static JFileChooser chooser() {
    for (Window w : Window.getWindows()) {
      // A chooser counts only inside a showing window other than the main one; until the dialog
      // appears this returns null.
      if (w.isShowing() && w != aff) {
        List<JFileChooser> l = trouver(w, JFileChooser.class);
        if (!l.isEmpty()) return l.get(0);
      }
    }
    return null;
  }

  @Test
  public void csvExportWritesHeaderAndDataLines() throws Exception {
    aff.setParticules(new double[][] {{5, 5, 0, 0}, {2.5, 7, 0, 0}});
    JButton start = bouton("Start CSV logging");
    // A path whose parent directory does not exist leaves logging disabled.
    choisir(new File(dossier.getRoot(), "absent/sortie.csv"));
    assertFalse(start.isEnabled());

    File fichier = new File(dossier.getRoot(), "sortie.csv");
    choisir(fichier);
    assertTrue(start.isEnabled());
    JTextField champ = trouver(aff.getContentPane(), JTextField.class).get(0);
    assertEquals(fichier.getCanonicalPath(), champ.getText());

    cliquer(start);
    assertEquals("Stop CSV logging", start.getText());
    Thread.sleep(300);
    cliquer(start);

    List<String> lignes = Files.readAllLines(fichier.toPath(), Charset.defaultCharset());
    assertTrue(lignes.size() > 1);
    String[] titre = lignes.get(0).split(";", -1);
    // 14 columns: two particles with 4 values each, and three curves with 2 columns each.
    int colonnes = 2 * 4 + 3 * 2;
    assertEquals(colonnes, titre.length);
    assertEquals("x particule 1", titre[4].trim());
    assertEquals("", titre[12]);
    assertEquals(PR_MOY, titre[13].trim());
    for (String ligne : lignes.subList(1, lignes.size())) {
      // A limit of -1 keeps trailing empty fields, so the column count is exact.
      String[] valeurs = ligne.split(";", -1);
      assertEquals(colonnes, valeurs.length);
      // Index 4 is x of the second particle, 2.5, written with a comma decimal separator; no line
      // contains a point.
      assertEquals("2,5", valeurs[4]);
      assertFalse(ligne.contains("."));
    }

    // closing the window while logging stops it, so the buffered lines reach the file
    cliquer(start);
    Thread.sleep(300);
    // Each closing listener is called directly on the event thread with a synthetic WINDOW_CLOSING
    // event.
    SwingUtilities.invokeAndWait(() -> {
      for (WindowListener l : aff.getWindowListeners()) {
        l.windowClosing(new WindowEvent(aff, WindowEvent.WINDOW_CLOSING));
      }
    });
    assertEquals("Start CSV logging", start.getText());
    assertTrue(Files.readAllLines(fichier.toPath(), Charset.defaultCharset()).size() > 1);
  }

  @Test
  public void nextLineaireBouncesOnTheWallsAndCountsTheirImpulse() {
    // The width is read because an earlier test may have moved the piston.
    double larg = aff.getLarg();
    aff.setParticules(new double[][] {{larg - 0.1, 5, 1, 0}, {0.1, 5, -1, 0}});
    PVNRT.nextLineaire(aff);
    double[][] p = aff.getParticules();
    // Both particles are within 0.1 of a wall and moving toward it; the step reverses vx and
    // leaves x unchanged.
    assertArrayEquals(new double[] {larg - 0.1, 5, -1, 0}, p[0], 1e-12);
    assertArrayEquals(new double[] {0.1, 5, 1, 0}, p[1], 1e-12);
    PVNRT.calcPression();
    // two bounces of 2*|v|/DELTA_T over SURFACE 40
    assertEquals(2 * 2 * 1 / 0.2 / 40, TraceCourbe.getCourbe(PR).getLast(), 1e-12);
  }

  @Test
  public void wallForcesActOnlyWithinGardeAndPushAwayFromTheNearerWall() {
    double larg = aff.getLarg();
    int haut = aff.getHaut();
    // At 1.5 from either wall the force is zero, so the repulsion zone is narrower than 1.5.
    assertEquals(0, PVNRT.calcForceX(1.5, aff), 0);
    assertEquals(0, PVNRT.calcForceX(larg - 1.5, aff), 0);
    assertEquals(0, PVNRT.calcForceY(haut / 2.0, aff), 0);
    // Forces push away from the nearer wall: positive near 0, negative near the far wall.
    assertTrue(PVNRT.calcForceX(0.5, aff) > 0);
    assertTrue(PVNRT.calcForceX(larg - 0.5, aff) < 0);
    assertTrue(PVNRT.calcForceY(0.5, aff) > 0);
    assertTrue(PVNRT.calcForceY(haut - 0.5, aff) < 0);
  }
}
