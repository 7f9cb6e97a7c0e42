package org.drademex.briscados2.tablero;

import org.drademex.briscados2.R;

/**
 * Baraja espanola de 40 cartas.
 * Palos 0 oros, 1 copas, 2 espadas, 3 bastos.
 * Numeros 0 As, 1..6 del 2 al 7, 7 Sota, 8 Caballo, 9 Rey.
 * (4, 9) es el dorso.
 */
public class ValoresBaraja {

	private static final int NUM_PALOS = 4;
	private static final int NUM_NUMEROS = 10;

	/** Puntos por numero: As 11, Tres 10, Rey 4, Caballo 3, Sota 2, el resto 0 (120 en total) */
	private static final int[] PUNTOS = {11, 0, 10, 0, 0, 0, 0, 2, 3, 4};

	/**
	 * Rows are palo 0..3 and columns are numero 0..9.
	 */
	private static final int[][] CARTAS = {
		{R.drawable.carta_0_0, R.drawable.carta_0_1, R.drawable.carta_0_2, R.drawable.carta_0_3, R.drawable.carta_0_4,
		 R.drawable.carta_0_5, R.drawable.carta_0_6, R.drawable.carta_0_7, R.drawable.carta_0_8, R.drawable.carta_0_9},
		{R.drawable.carta_1_0, R.drawable.carta_1_1, R.drawable.carta_1_2, R.drawable.carta_1_3, R.drawable.carta_1_4,
		 R.drawable.carta_1_5, R.drawable.carta_1_6, R.drawable.carta_1_7, R.drawable.carta_1_8, R.drawable.carta_1_9},
		{R.drawable.carta_2_0, R.drawable.carta_2_1, R.drawable.carta_2_2, R.drawable.carta_2_3, R.drawable.carta_2_4,
		 R.drawable.carta_2_5, R.drawable.carta_2_6, R.drawable.carta_2_7, R.drawable.carta_2_8, R.drawable.carta_2_9},
		{R.drawable.carta_3_0, R.drawable.carta_3_1, R.drawable.carta_3_2, R.drawable.carta_3_3, R.drawable.carta_3_4,
		 R.drawable.carta_3_5, R.drawable.carta_3_6, R.drawable.carta_3_7, R.drawable.carta_3_8, R.drawable.carta_3_9}
	};

	public ValoresBaraja() {
	}

	/**
	 * Puntos de la carta; no dependen del palo. Fuera de rango, 0.
	 */
	public int getPuntos(int palo, int numero) {
		// Only numero is range-checked. The palo is not used.
		if (numero < 0 || numero >= NUM_NUMEROS)
			return 0;
		return PUNTOS[numero];
	}

	/**
	 * Drawable de la carta. (4, 9) y cualquier valor fuera de la baraja (p.ej. -1, carta oculta)
	 * dan el dorso.
	 */
	public int getBitmapCarta(int palo, int numero) {
		// Any palo or numero out of range, including the back's (4, 9) since palo 4 is not below
		// NUM_PALOS, returns the back image instead of indexing past the table.
		if (palo < 0 || palo >= NUM_PALOS || numero < 0 || numero >= NUM_NUMEROS)
			return R.drawable.carta_dorso;
		return CARTAS[palo][numero];
	}
}
