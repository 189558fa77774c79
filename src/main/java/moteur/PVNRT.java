/*
 * Simulates particles in a rectangular chamber and plots three series: kinetic energy,
 * instantaneous pressure and mean pressure. Each particle row is {x, y, vx, vy}. next first moves
 * every particle with the wall-repulsion step, which resets and then fills the shared sommeForces,
 * and then records energy, pressure and mean pressure in that order. Each series is kept in a ring
 * buffer of HISTORIQUE slots, and its first and nextEmpty indices are passed to the curve of the
 * same title.
 */
package moteur;

import ihm.Affichage;
import ihm.TraceCourbe;

public class PVNRT {

    /**
     * Time step used for both the velocity update and the position update.
     */
    private static final double DELTA_T = 0.2;

    private static final double MASSE = 1;

    /**
     * Distance from a wall within which calcForceX and calcForceY push back; at a distance of
     * exactly GARDE the force formula gives 1 - 1.5 + 0.5 = 0, so the force starts from zero.
     */
    private static final double GARDE = 1;

    /**
     * One slot is always left empty, so a full buffer shows 99 values.
     */
    private static final int HISTORIQUE = 100;

    private static final int HAUT=10;

    private static final int LARG=10;

    /**
     * Divisor that turns sommeForces into a pressure in calcPression.
     */
    private static final int SURFACE=40;

    private static final String E_CIN="E cin\u00e9tique instantan\u00e9e";

    private static final String PR="Pression instantan\u00e9e";

    private static final String PR_MOY="Pression moyenne";

	public static void main(String[] args) {
		// Columns are x, y, vx, vy, as read by the move and energy methods.
		double[][] particules = new double[3][4];
		particules[0] = new double[]{5,5,0.2,0.98};
		particules[1] =new double[]{4,6,-1,0.2};
		particules[2] = new double[]{4,7,-1,0.2};

		Affichage aff = Affichage.getAffichage(HAUT,LARG, 4, 50, "Chambre du PV=nRT");
		aff.setParticules(particules);

		// The curve titles are the keys the calc methods later pass to getCourbe to find these
		// curves.
		TraceCourbe courbeECinetique = TraceCourbe.getCourbe(E_CIN);
		aff.addCourbe(courbeECinetique);

		TraceCourbe courbesPression = TraceCourbe.getCourbe(PR);
		aff.addCourbe(courbesPression);

		TraceCourbe courbesPressionMoy = TraceCourbe.getCourbe(PR_MOY);
		aff.addCourbe(courbesPressionMoy);
	}

	private static double[] pressionData =new double[HISTORIQUE];

	private static int pressionFirst = 0;

	private static int pressionNextEmpty = 0;

	private static double sommeForces = 0.;

	public static void calcPression() {
		// Uses whatever sommeForces the last move step left, e.g. a sum of 80 gives a pressure of
		// 2.
		double pr=sommeForces / SURFACE;

		{
			// Push onto the ring: when nextEmpty catches up with first, the oldest value is
			// dropped. After 100 pushes, first is 1 and nextEmpty is 0.
			pressionData[pressionNextEmpty]=pr;
			pressionNextEmpty=(pressionNextEmpty+1)%pressionData.length;
			if (pressionNextEmpty==pressionFirst){
				pressionFirst=(pressionFirst+1)%pressionData.length;
			}
		}

		TraceCourbe courbePression=TraceCourbe.getCourbe(PR);
		courbePression.updtData(pressionData,pressionFirst,pressionNextEmpty);
	}

	private static double[] pressionMoyData =new double[HISTORIQUE];

	private static int pressionMoyFirst = 0;

	private static int pressionMoyNextEmpty = 0;

	public static void calcPressionMoy() {
		// moyenne des pressions instantanées enregistrées dans l'historique
		double moy=0.;
		// An empty history leaves the mean at 0 and avoids dividing by nb = 0.
		if (pressionFirst!=pressionNextEmpty){
			int nb=0;
			for (int i=pressionFirst%pressionData.length; i!=pressionNextEmpty; i=(i+1)%pressionData.length){
				moy+=pressionData[i];
				nb++;
			}
			moy/=nb;
		}

		{
			pressionMoyData[pressionMoyNextEmpty]= moy;
			pressionMoyNextEmpty=(pressionMoyNextEmpty+1)% pressionMoyData.length;
			if (pressionMoyNextEmpty== pressionMoyFirst){
				pressionMoyFirst=(pressionMoyFirst+1)% pressionMoyData.length;
			}
		}

		TraceCourbe courbePressionMoy= TraceCourbe.getCourbe(PR_MOY);
		courbePressionMoy.updtData(pressionMoyData, pressionMoyFirst, pressionMoyNextEmpty);
	}

	private static double[] eCinetiqueData=new double[HISTORIQUE];

	private static int eCinetiqueFirst=0;

	private static int eCinetiqueNextEmpty=0;

	public static void calcECinetique (Affichage aff) {
		double[][] particules= aff.getParticules();
		double res=0.;

		for (int i=0; i<particules.length; ++i){
			double[] p=particules[i];
			// Mass is taken as 1 here; the first initial particle gives 0.5*(0.04+0.9604) =
			// 0.5002.
			res+=0.5*(p[2]*p[2] + p[3]*p[3]);
		}

		{
			eCinetiqueData[eCinetiqueNextEmpty]=res;
			eCinetiqueNextEmpty=(eCinetiqueNextEmpty+1)% eCinetiqueData.length;
			if (eCinetiqueNextEmpty== eCinetiqueFirst){
				eCinetiqueFirst=(eCinetiqueFirst+1)% eCinetiqueData.length;
			}
		}

		TraceCourbe courbeECinetique=TraceCourbe.getCourbe(E_CIN);
		courbeECinetique.updtData(eCinetiqueData, eCinetiqueFirst, eCinetiqueNextEmpty);
	}

	public static void next(Affichage aff) {
		// The move must come first, because calcPression reads the sommeForces that this step
		// fills.
		nextNonLineaire(aff);
		calcECinetique(aff);
		calcPression();
		calcPressionMoy();
	}

	/**
	 * Moves each particle in a straight line and mirrors any overshoot past a wall. Each bounce
	 * adds 2|v|/DELTA_T to sommeForces. For example, x=9.9 with vx=1 moves to 10.1, is folded back
	 * to 9.9 with vx=-1, and adds 10.
	 */
	public static void nextLineaire(Affichage aff) {
		aff.setCommentaire("Algo observ\u00e9 : lin\u00e9aire (classique)");

		double[][] particules = aff.getParticules();

		sommeForces=0.;

		for (int i=0; i<particules.length; ++i) {
			double x = particules[i][0];
			double vx = particules[i][2];

			if (x > aff.getLarg()) {
				x = aff.getLarg();
			}

			x += vx*DELTA_T;

			if (x >= aff.getLarg() ) {
				vx = -vx;
				x = aff.getLarg() - (x-aff.getLarg());
				sommeForces+=2* Math.abs(vx)/DELTA_T;
			}
			else if (x <= 0) {
				vx = -vx;
				x = -x;
				sommeForces+=2* Math.abs(vx)/DELTA_T;
			}

			particules[i][0] = x;
			particules[i][2] = vx;

			double y = particules[i][1];
			double vy = particules[i][3];

			y += vy*DELTA_T;

			if (y >= aff.getHaut() ) {
				vy = -vy;
				y = aff.getHaut() - (y-aff.getHaut());
				sommeForces+=2*Math.abs(vy)/DELTA_T;
			}
			else if (y <= 0) {
				vy = -vy;
				y = -y;
				sommeForces+=2*Math.abs(vy)/DELTA_T;
			}

			particules[i][1] = y;
			particules[i][3] = vy;
		};
	}

	/**
	 * Semi-implicit step: the velocity is first updated from the wall force at the old position,
	 * then the position moves with the new velocity.
	 */
	public static void nextNonLineaire(Affichage aff) {
		double[][] particules=aff.getParticules();
		aff.setCommentaire("Algo observ\u00e9 : non lin\u00e9aire (Propos\u00e9 par Paul Martin)");

		sommeForces=0.;

		int i;

		for (i=0; i<particules.length; ++i){
			double x=particules[i][0];
			double vx=particules[i][2];
			vx=calcVX(x,vx,aff);

			x+= vx*DELTA_T;

			particules[i][0]=x;
			particules[i][2]=vx;

			double y=particules[i][1];
			double vy=particules[i][3];
			vy=calcVY(y,vy,aff);

			y+= vy*DELTA_T;

			particules[i][1]=y;
			particules[i][3]=vy;
		}
	}


	public static double calcVX(double x, double vx, Affichage aff) {
		return vx+DELTA_T*calcAccX(x,aff);
	}

	public static double calcVY(double y, double vy, Affichage aff) {
		return vy+DELTA_T*calcAccY(y,aff);
	}

	public static double calcAccX(double x,Affichage aff) {
		return calcForceX(x,aff)/MASSE;
	}

	public static double calcAccY(double y,Affichage aff) {
		return calcForceY(y,aff)/MASSE;
	}

	// force de répulsion des parois, non nulle à moins de GARDE d'une paroi
	public static double calcForceX(double x,Affichage aff) {
		double fgauche=0.;
		// The force 1/d - 1.5 + 0.5d² grows as the particle nears the wall; at d=0.5 it is 2 - 1.5
		// + 0.125 = 0.625.
		if (x<GARDE) {
			fgauche= 1/x - 1.5 + 0.5*x*x;
		}
		double larg=aff.getLarg();
		double fdroit=0.;
		if (x>larg-GARDE) {
			fdroit= 1/(larg-x) - 1.5 + 0.5*(larg-x)*(larg-x);
		}
		// Both wall magnitudes count toward pressure, while their difference gives the net push.
		sommeForces+=fdroit+fgauche;
		return fgauche-fdroit;
	}

	public static double calcForceY(double y, Affichage aff) {
		double fbas=0.;
		if (y<GARDE) {
			fbas= 1/y - 1.5 + 0.5*y*y;
		}
		int haut=aff.getHaut();
		double fhaut=0.;
		if (y>haut-GARDE) {
			fhaut= 1/(haut-y) - 1.5 + 0.5*(haut-y)*(haut-y);
		}
		sommeForces+=fhaut+fbas;
		return fbas-fhaut;
	}
}
