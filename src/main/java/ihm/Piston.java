/*
 * Draws a rectangular chamber of chWd × chHg model units, a movable piston wall at x = piston, and
 * each particle as a red dot. The piston position is clamped to [min, chWd]. When a move pushes
 * the piston left, particles within one unit of it are shifted by the same amount. The stored
 * particle array is the caller's own, so that shift changes the caller's data. Painting keeps the
 * chamber's aspect ratio inside a 40-pixel margin and centres it along the spare axis.
 */
package ihm;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;


class Piston extends JPanel {

  public Piston(int largeur, int hauteur, int largmin) {

    chWd = largeur;
	chHg = hauteur;
	piston=largeur;
	min=largmin;
	// A minimum wider than the chamber falls back to 1. Piston(10, 10, 10) keeps min = 10 = chWd,
	// so that piston cannot move at all.
	if(min>largeur) min=1;
  }

  private final int DELTA_SCREEN_X = 40;
  private final int DELTA_SCREEN_Y = 40;
  private int offsetX=0, offsetY=0;

  int getChHg() { return chHg; }

  int getChWdMax() { return chWd; }

  double getPiston() { return piston; }

  /**
   * Clamps like movePiston but moves no particles.
   */
  void setPiston(double val) { 
    piston=val;
    if (piston>chWd) piston=chWd;
    if (piston<min) piston=min;
    repaint(); 
  }


  void movePiston(double val) { 
    double oldP=piston;
    piston+=val;
    if (piston>chWd) piston=chWd;
    if (piston<min) piston=min;
    double delta=piston-oldP;
    // when compressing, push the particles near the piston along with it
    if(delta<0){
    for(int i=0;i<particules.length;i++){
      // Example: the piston goes from 10 to 9.99 (delta -0.01). A particle at x = 9.995 lies
      // beyond 8.99 and moves to 9.985. At a bound the clamp makes delta 0, so nothing is pushed.
      if(particules[i][0]>piston-1) particules[i][0]=delta+particules[i][0];
    }
    }
    repaint(); 
  }
  
double[][] getParticules() {
	return particules;
}

void setParticules(double[][] particules) {
	// Stores the reference, so movePiston and the caller share one array.
	this.particules = particules;
	repaint();
}

private double[][] particules=null ;
private final int TAILLEPARTICULE=5;
/**
 * Uses wd, hg and offsets computed in the last paintComponent, so the mapping is only meaningful
 * once the panel has been painted.
 */
private int toScreenX(double x){
	return offsetX + (int)(x*wd/chWd);
}
private int toScreenY(double y){
	return offsetY + (int)(y*hg/chHg);
}
private int wd,hg;
  protected void paintComponent(Graphics graphics)
 {
  super.paintComponent(graphics);

  wd=getWidth()-2*DELTA_SCREEN_X;
  hg=getHeight()-2*DELTA_SCREEN_Y;
  offsetX=0;
  offsetY=0;
  double ratioScreen = ((double)(getWidth()-2*DELTA_SCREEN_X))/
	                   (getHeight()-2*DELTA_SCREEN_Y);
  double ratioPiston = ((double) chWd / chHg);
  // Example: a 680×480 panel gives a 600×400 area, ratio 1.5. A 10×10 chamber (ratio 1) is
  // narrower, so wd = 400 and offsetX = 100. Model x = 5 then maps to 100 + 200 + 40 = 340 pixels.
  if (ratioScreen > ratioPiston)
  {
	wd = (int) (ratioPiston * hg);
	offsetX = (getWidth() - 2 * DELTA_SCREEN_X - wd) / 2;
  }
  else
  {
	hg = (int) (wd / ratioPiston);
	offsetY = (getHeight() - 2 * DELTA_SCREEN_Y - hg) / 2;
  }

  graphics.setColor(Color.gray);
  // The piston is a 20-pixel-wide gray bar at its mapped x, spanning the chamber height.
  graphics.fillRect(toScreenX(piston)+DELTA_SCREEN_X,
                    toScreenY(0)+DELTA_SCREEN_Y,
                    20,toScreenY(chHg)-offsetY);

  graphics.setColor(Color.BLACK);
  graphics.drawRect(toScreenX(piston)+DELTA_SCREEN_X,
                    toScreenY(0)+DELTA_SCREEN_Y,
                    20,toScreenY(chHg)-offsetY);

  graphics.setColor(Color.DARK_GRAY);
  // A 40-pixel-high rod runs from the piston's right side to the right edge of the drawing area,
  // vertically centred.
  graphics.fillRect(toScreenX(piston)+DELTA_SCREEN_X+20, hg/2-20+DELTA_SCREEN_Y+offsetY,
                    wd-(toScreenX(piston)+20)+DELTA_SCREEN_X+offsetX, 40);
  // Top, bottom and left walls, each epaisseur = 10 pixels thick, drawn outside the chamber so
  // particles at the edges stay visible.
  graphics.fillRect(toScreenX(0)+DELTA_SCREEN_X-epaisseur, toScreenY(0)+DELTA_SCREEN_Y-epaisseur,
                    toScreenX(chWd)+epaisseur+20-offsetX, epaisseur);
  graphics.drawRect(toScreenX(0)+DELTA_SCREEN_X-epaisseur, toScreenY(0)+DELTA_SCREEN_Y-epaisseur,
                    toScreenX(chWd)+epaisseur+20-offsetX, epaisseur);
  graphics.fillRect(toScreenX(0)+DELTA_SCREEN_X-epaisseur, toScreenY(chHg)+DELTA_SCREEN_Y,
                    toScreenX(chWd)+epaisseur+20-offsetX, epaisseur);
  graphics.drawRect(toScreenX(0)+DELTA_SCREEN_X-epaisseur, toScreenY(chHg)+DELTA_SCREEN_Y,
                    toScreenX(chWd)+epaisseur+20-offsetX, epaisseur);
  graphics.fillRect(toScreenX(0)+DELTA_SCREEN_X-epaisseur, toScreenY(0)+DELTA_SCREEN_Y,
                    epaisseur, toScreenY(chHg)-offsetY);
  graphics.drawRect(toScreenX(0)+DELTA_SCREEN_X-epaisseur, toScreenY(0)+DELTA_SCREEN_Y,
                    epaisseur, toScreenY(chHg)-offsetY);

  if(particules!=null) {
	  	graphics.setColor(Color.RED);
		for(double[] p:particules){
			graphics.fillOval(toScreenX(p[0])+DELTA_SCREEN_X-TAILLEPARTICULE/2,
				              toScreenY(p[1])+DELTA_SCREEN_Y-TAILLEPARTICULE/2,
				             TAILLEPARTICULE,TAILLEPARTICULE);
		}
		}
  }

  
  private int chHg;
  private int chWd;
  private double piston;
  private int min;
  private final int epaisseur=10;
}
