/*
 * Plots a series of doubles kept in a fixed-size circular buffer, with the valid points running
 * from first to nextEmpty. getCourbe keeps one shared instance per title in a static map. updtData
 * replaces the whole buffer with a copy and recomputes the vertical range, which always includes
 * [-0.1, 0.1]. Painting draws the axes, truncated range labels, the points joined by lines and the
 * title. The horizontal scale spans the buffer capacity, so each point is drawn at its slot index.
 */
package ihm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.JPanel;

public class TraceCourbe extends JPanel {
  // circular buffer: valid points go from first (included) to nextEmpty (excluded)
  private double points[];
  private String titre="";
  private int first=0;
  private int nextEmpty=0;

  private double yMin,yMax;

  /**
   * Static, so every window in the process shares the same title-to-curve mapping.
   */
  protected static HashMap<String, TraceCourbe> lesCourbes=new HashMap<String, TraceCourbe>();

  private void init(String t) {
    titre=t;
    setMinimumSize(new Dimension(100,100));
  }

  protected TraceCourbe(String t, int nbPts) {
    init(t);
    // A zero-filled buffer of nbPts slots with first == nextEmpty, which counts as empty.
    updtData(new double[nbPts], 0, 0);
  }
  
  protected TraceCourbe(double points[], int first, int nextEmpty, String tit) {
    init(tit);
    updtData(points,first,nextEmpty);
  }
  
  public static TraceCourbe getCourbe(String titre) {
    TraceCourbe res;
    res = lesCourbes.get(titre);
    if (res==null) {
      // A new curve gets a one-slot buffer, which holds no points until updtData supplies a larger
      // one.
      res=new TraceCourbe(titre,1);
      lesCourbes.put(titre,res);
    }
    return res;
  }
  
  public void updtData(double points[], int first, int nextEmpty) {
    // Copies the array, so later changes to the caller's array do not reach the plot.
    this.points=new double[points.length];
    for (int i=0;i<points.length;i++) {
      this.points[i]=points[i];
    }
    this.first=first;
    this.nextEmpty=nextEmpty;
    updtExtremums();
    repaint();
  }

  protected void updtExtremums() {
    // Starting from ±0.1 keeps yMax − yMin at least 0.2, so toScreenY never divides by zero, even
    // when the buffer is empty or constant.
    yMax=0.1;
    yMin=-0.1;
    for (int i=first; i!=nextEmpty; i=(i+1)%points.length) {
      if (points[i]>yMax) yMax=points[i];
      if (points[i]<yMin) yMin=points[i];
    }
  }
  

  /**
   * The index-level setters change the buffer without recomputing yMin/yMax or repainting; the
   * range is refreshed only by updtExtremums, which updtData calls.
   */
  protected void setPoint(int i, double v) {
	points[i]=v;
  }
  
  protected double getPoint(int i) {
	return points[i];
  }

  protected int getPointsLength()
  {
	  return points.length;
  }

  protected void setFirst(int first) {
	this.first=first;
  }
  protected int getFirst() {
	  return first;
  }

protected void setNextEmpty(int nextEmpty) {
	this.nextEmpty = nextEmpty;
}

protected int getNextEmpty(){
	return this.nextEmpty;
}
 
String getTitle() {
	return titre;
}

  protected double getLast() {
    double res=0.0;
    if (nextEmpty!=first) {
      // Steps back one slot with wrap-around: for length 10 and nextEmpty 0, the last point is at
      // index 9. An empty buffer returns 0.0.
      res=points[(nextEmpty-1+points.length)%points.length];
    }
    return res;
  }
  
  protected int getNbPoints() {
    // Example: length 10, first 7, nextEmpty 2 gives (2 − 7 + 10) % 10 = 5 points, in slots 7, 8,
    // 9, 0, 1. Because equal indices mean empty, at most length − 1 points fit.
    return (nextEmpty-first+points.length)%points.length;
  }
  
  protected double[] getLinearCopy() {
    double t[]=new double[getNbPoints()];
    int j=0;
    for (int i=first; i!=nextEmpty; i=(i+1)%points.length) {
      t[j]=points[i];
      j++;
    }
    return t;
  }
  
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(new Color(0,125,0));
    g.drawLine(toScreenX(0),toScreenY(0),
               toScreenX(points.length),toScreenY(0));
    g.drawLine(toScreenX(points.length)-5, toScreenY(0)-5,
               toScreenX(points.length), toScreenY(0));
    g.drawLine(toScreenX(points.length)-5, toScreenY(0)+5,
               toScreenX(points.length), toScreenY(0));
    g.drawLine(toScreenX(0),toScreenY(yMin),
               toScreenX(0),toScreenY(yMax));
    g.drawLine(toScreenX(0)-5, toScreenY(yMax)+5,
               toScreenX(0), toScreenY(yMax));
    g.drawLine(toScreenX(0)+5, toScreenY(yMax)+5,
               toScreenX(0), toScreenY(yMax));
    g.setColor(Color.BLUE);
    String s=""+yMax;
    // Labels are cut to 4 characters for yMax and 5 for yMin, leaving room for a minus sign:
    // 12.345 shows as "12.3" and -0.1 as "-0.1".
    g.drawString(s.substring(0,Math.min(4,s.length())),3,20);
    s=""+yMin;
    g.drawString(s.substring(0,Math.min(5,s.length())),3, toScreenY(yMin)-3);
    g.setColor(Color.black);
    if (first!=nextEmpty) {
      double y=points[first];
      g.drawOval(toScreenX(first)-1,toScreenY(y)-1,2,2);
      for (int i=(first+1)%points.length; i!=nextEmpty; i= (i+1)%points.length) {
        g.drawOval(toScreenX(i)-1,toScreenY(points[i])-1,2,2);
        g.drawLine(toScreenX(i-1),toScreenY(y),
                   toScreenX(i),toScreenY(points[i]));
	y=points[i];
      }
    }
    g.setColor(Color.red);
    g.drawString(titre,50,toScreenY(yMin)-3);
  }
  
  private int toScreenX(double x) {
    // Maps a slot index across the width: with width 201 and 10 slots, slot 5 lands at pixel 100.
    return (int) (x*(getWidth()-1)/points.length);
  }

  private int toScreenY(double y) {
    // Puts yMin at the bottom row and yMax at the top. With height 101 and range [-0.1, 0.1], y =
    // 0 maps to 100 − 50 = 50.
    return getHeight()-1-(int) ((y-yMin)*(getHeight()-1)/(yMax-yMin));
  }

}
