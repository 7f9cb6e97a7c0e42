/*
 * Maps a player's point total to a category, either as a drawable icon id or as a string resource
 * id. Both methods use the same eleven thresholds, from 1400 up to 6000, giving twelve categories.
 */
package org.drademex.briscados2.util.manager;

import org.drademex.briscados2.R;

public class CategoriaManager {
	 
	/**
	 * Branches are tested from the top, so each upper-bound check repeats one already ruled out;
	 * exactly 5300 gives diamante, 5299 gives plata, and anything under 1400, negatives included,
	 * gives novato.
	 */
	public static int getCodigoCategoria( int puntos){

	  //El imagenview tendrá dentro la imagen segun categoria
		return puntos >= 6000 ? R.drawable.icono_categoria_gm_oro : 
			(puntos <6000 && puntos >= 5300)	 ? R.drawable.icono_categoria_gm_diamante:
				(puntos <5300 && puntos >= 4700)	 ? R.drawable.icono_categoria_gm_plata:
					(puntos <4700 && puntos >= 4000)	 ? R.drawable.icono_categoria_gm_platino:
						(puntos <4000 && puntos >= 3200)	 ? R.drawable.icono_categoria_gm_bronce:
				(puntos <3200 && puntos >= 2700)	 ? R.drawable.icono_categoria_gm:
			   (puntos <2700 && puntos >= 2300)	 ? R.drawable.icono_categoria_maestro:
			  (puntos <2300 && puntos >= 2000)	 ? R.drawable.icono_categoria_experto:
			(puntos <2000 && puntos >= 1800)	 ? R.drawable.icono_categoria_avanzado:
		   (puntos <1800 && puntos >= 1600)	 ? R.drawable.icono_categoria_amateur:
		   (puntos <1600 && puntos >= 1400) ?  R.drawable.icono_categoria_principiante:
				R.drawable.icono_categoria_novato;
	}
	
	/**
	 * Must keep the same ranges as getCodigoCategoria, or a player's icon and name stop matching;
	 * for example 2000 points gives categoria_experto and 1999 gives categoria_avanzado in both.
	 */
	public static int getNombreCategoria( int puntos){

		  //Nombre de la categoria segun los puntos
			return puntos >= 6000 ? R.string.categoria_gm_oro : 
				(puntos <6000 && puntos >= 5300)	 ? R.string.categoria_gm_diamante:
					(puntos <5300 && puntos >= 4700)	 ? R.string.categoria_gm_plata:
						(puntos <4700 && puntos >= 4000)	 ? R.string.categoria_gm_platino:
							(puntos <4000 && puntos >= 3200)	 ? R.string.categoria_gm_bronce:
				(puntos <3200 && puntos >= 2700)	 ? R.string.categoria_gm:
				   (puntos <2700 && puntos >= 2300)	 ? R.string.categoria_maestro:
				  (puntos <2300 && puntos >= 2000)	 ? R.string.categoria_experto:
				(puntos <2000 && puntos >= 1800)	 ? R.string.categoria_avanzado:
			   (puntos <1800 && puntos >= 1600)	 ? R.string.categoria_amateur:
			   (puntos <1600 && puntos >= 1400) ?  R.string.categoria_principiante:
					R.string.categoria_novato;
		}

}
