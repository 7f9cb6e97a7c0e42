/*
 * Works out, for one screen size and display density, the bitmaps, Paint objects, rectangles and
 * pixel coordinates that the card-table drawing code reads straight from the public fields. The
 * constructor sorts the density into one of five buckets, loads and scales the board images,
 * creates every Paint and Rect, and picks board offsets per bucket. It then calls calcula, which
 * fills the tile grid, sets text sizes and places the card boxes from percentages of width and
 * height plus escala of fixed offsets. setDim changes the size and reruns calcula without
 * reloading bitmaps. calculaBanderas is a separate step that needs the user and the opponent
 * already set in GlobalBean.
 */
package org.drademex.briscados2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.drademex.briscados2.tablero.ValoresBaraja;
import org.drademex.briscados2.util.GlobalBean;
import org.drademex.briscados2.util.ImageUtil;
import org.drademex.briscados2.util.manager.FlagManager;

public class Dimension {

	/**
	 * Bucket codes stored in densidad, in rising order, so a test such as densidad>MDPI means
	 * HDPI, XHDPI or XXHDPI.
	 */
	public static final int LDPI=0;
	public static final int MDPI=1;
	public static final int HDPI=2;
	public static final int XHDPI=3;
	public static final int XXHDPI=4;
	
	/**
	 * Offsets for the latency text and icon, taken from rect_aux_2 at the end of calcula, so they
	 * follow that box.
	 */
	public int latencia_texto_x=0;
	public int latencia_texto_y=0;
	public int latencia_icono_x=0;
	public int latencia_icono_y=0;
	
		private int height, width;
		private Resources res;
		boolean isTablet;
		public int densidad;
		public Bitmap flag_me,flag_oponent;
		public Bitmap status_ok,status_m,status_ko;
		public Bitmap baldosa,cabeceramain;
		public Bitmap facebookImage_me;
		public Bitmap androide,humano,estrella,robot,bolitaverde,bolitaroja,baldosaazulx6,baldosarojax12,baldosaverdex4;
		public Bitmap tablero,cabeceratablero;
		/**
		 * Left edges of 12 board columns, refilled by every calcula call; getBaldosaX adds the
		 * extra positions -1 and 11.
		 */
		private int[] baldosaX;
		private int[] baldosaY;
		public int cartas_mesaX,cartas_mesaX_Inc,androidX,androidY,humanoY,cartas_puntosX;
		public int textoX,textoX2,textoY,numPaintX_0,numPaintX_1;
		public int y_0,y_1,cartas_puntosY_0,cartas_puntosY_1,puntosY_0,puntosY_1;
		public int numeroY_0,numeroY_1;
		public int vidaX,vidaY;
		public Paint p_cabecera_izq,p_cabecera_der,p_cabecera_cent,p_botonera,p_filo_botonera,p_cabecera_app_name,p_cabecera_partida,p_cabecera_tiempo,p_chat_rojo,p_alpha;
		public Typeface font;
		public int textNameY,textPuntosY,textReglaY;
		/**
		 * Board offsets kept in MDPI pixels and passed through escala wherever they are used;
		 * ladoImagenTablero is returned as it stands.
		 */
		private int yTablero,xTablero,ladoImagenTablero;
		private String imageSize;
		public float density;
		public Paint p_rect_0,p_rect_1,p_rect_aux_2,p_rect_aux_3,p_texto;
		
		public Paint p_puntos,p_puntos_borde, p_puntos_rojo,p_puntos_azul, p_puntos_amarillo_c, p_puntos_verde_c, p_puntos_negro_c,p_puntos_azul_c,p_puntos_azul_borde_c,p_puntos_rojo_c,p_puntos_rojo_t;
		
		/**
		 * Allocated once in the constructor; calcula resets their bounds on each call, so drawing
		 * code can hold the same instances.
		 */
		public Rect rect_0,rect_0_contiene,rect_1,rect_vida,rect_aux_2;
		public int facebookImageMeX,facebookImageMeY,flagImageMeX,flagImageMeY;
		public Bitmap dorso;
		
		public int getLadoImagenTablero() {
			return ladoImagenTablero;
		}
		
		/**
		 * Rounded share of the current height, e.g. height 1280 and 25.58 gives 327.424, which
		 * rounds to 327.
		 */
		public int percentHeight(float percent){
			float result = (height*percent)/100f;
			return Math.round(result);
		}
		
		public int percentWidth(float percent){
			float result = (width*percent)/100f;
			return Math.round(result);
		}
		
		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public Resources getRes() {
			return res;
		}

		/**
		 * Filled by calcula as percentages of the height, so they follow every setDim.
		 */
		public int botoneraHeight,palilloHeight,botonesHeight,botones2Height;

		public void setRes(Resources res) {
			this.res = res;
		}
		
		/**
		 * Only the layout values are recomputed; tablero, cabeceratablero and the density bucket
		 * keep what the constructor gave them.
		 */
		public void setDim(int aWidth,int aHeight){
			height=aHeight;
			width=aWidth;
			calcula();
		}

		public Dimension(int aWidth,int aHeight,Resources aRes){
			height=aHeight;
			width=aWidth;
			res=aRes;
			// Read from a boolean resource; it only matters in the layout branch below, which runs
			// just in this constructor.
			isTablet=res.getBoolean(R.bool.isTablet);
				
			float den=res.getDisplayMetrics().density;	
			
			// Density goes to the nearest bucket at or above it, as Android picks its resources
			// (1.75 is XHDPI; 2.625 and 4 are XXHDPI, the largest).
			if(den<=0.75f)densidad=LDPI;
			else if(den<=1f)densidad=MDPI;
			else if(den<=1.5f)densidad=HDPI;			
			else if(den<=2f)densidad=XHDPI;
			else densidad=XXHDPI;
			
			status_ok= BitmapFactory.decodeResource(res, R.drawable.status);
			status_m= BitmapFactory.decodeResource(res, R.drawable.status_away);
			status_ko= BitmapFactory.decodeResource(res, R.drawable.status_busy);
			baldosa=BitmapFactory.decodeResource(res, R.drawable.baldosa);
			cabeceramain=BitmapFactory.decodeResource(res, R.drawable.cabeceramain);
			
			
			// Placeholder profile picture with rounded corners (radius 8), shown until another
			// image replaces facebookImage_me.
			facebookImage_me= ImageUtil.getRoundedCornerBitmap(res.getDrawable(R.drawable.no_user_image),8, true);
			
			bolitaverde=BitmapFactory.decodeResource(res, R.drawable.bolitaverde);
			estrella=BitmapFactory.decodeResource(res, R.drawable.estrella);
			
			robot=BitmapFactory.decodeResource(res, R.drawable.robot);
	
			
			GlobalBean.d("ANCHOxALTO:"+aWidth+"x"+aHeight);
			
			
			if(tablero!=null){
				tablero.recycle();
				tablero=null;
				
				System.gc();
			
			}

			
			// Only exact widths of 600, 768 and 800 get their own board images; every other width
			// falls to the default pair.
			switch(aWidth){

			case 600:
				GlobalBean.d("entro EN 600:"+aWidth+"x"+aHeight);
				tablero=BitmapFactory.decodeResource(res, R.drawable.tablero600);
				
				cabeceratablero=BitmapFactory.decodeResource(res, R.drawable.cabeceratablero600);
				break;
			case 768:
				GlobalBean.d("entro EN 768:"+aWidth+"x"+aHeight);
				
				// At 768 wide an XXHDPI screen uses the default images instead of the 768 ones.
				if(densidad==Dimension.XXHDPI){
					tablero=BitmapFactory.decodeResource(res, R.drawable.tablero);
					cabeceratablero=BitmapFactory.decodeResource(res, R.drawable.cabeceratablero);
				}else{
					tablero=BitmapFactory.decodeResource(res, R.drawable.tablero768);
					cabeceratablero=BitmapFactory.decodeResource(res, R.drawable.cabeceratablero768);
				}
				
				
				
				break;
			case 800:
				tablero=BitmapFactory.decodeResource(res, R.drawable.tablero800);
				cabeceratablero=BitmapFactory.decodeResource(res, R.drawable.cabeceratablero800);
				break;
			default:
				GlobalBean.d("entro EN default:"+aWidth+"x"+aHeight);
				tablero=BitmapFactory.decodeResource(res, R.drawable.tablero);
				cabeceratablero=BitmapFactory.decodeResource(res, R.drawable.cabeceratablero);
				break;

			}
			
			// createScaledBitmap throws for a zero or negative size, so an unknown size leaves the
			// decoded images unscaled.
			if(aWidth>0 && aHeight>0){
				
				
				// The board is stretched to fill the screen exactly; the header only takes the
				// width and keeps its own height.
				tablero=Bitmap.createScaledBitmap(tablero, aWidth, aHeight, true);
				// On XXHDPI the header height grows by half, e.g. 100 px becomes 150 px by integer
				// math.
				if(densidad==Dimension.XXHDPI){
					
					cabeceratablero=Bitmap.createScaledBitmap(cabeceratablero, aWidth, (cabeceratablero.getHeight()*3)/2, true);
				}else{
					
					cabeceratablero=Bitmap.createScaledBitmap(cabeceratablero, aWidth, cabeceratablero.getHeight(), true);
				}
			}
			
			// Must exist before calcula, which writes indexes 0 to 11 of both arrays.
			baldosaX=new int[12];
			baldosaY=new int[12];
			
			p_cabecera_izq=new Paint();
			p_cabecera_der=new Paint();
			p_cabecera_cent=new Paint();
			p_botonera=new Paint();
			p_filo_botonera=new Paint();
			p_cabecera_app_name=new Paint();
			p_cabecera_partida=new Paint();
			p_cabecera_tiempo=new Paint();
			p_chat_rojo=new Paint();
			
			p_chat_rojo.setStyle(Paint.Style.FILL);
			p_chat_rojo.setTextSize(aRes.getDimension(R.dimen.texto25));
			p_chat_rojo.setTextAlign(Paint.Align.CENTER);
			p_chat_rojo.setTypeface(Typeface.DEFAULT_BOLD);
			p_chat_rojo.setColor(Color.RED);
			
			
			p_alpha=new Paint();
			// Alpha 80 out of 255, for drawing things faded.
			p_alpha.setAlpha(80);
			
			
		
			// Must be loaded before calcula, which sets this typeface on the header and score
			// paints.
			font = Typeface.createFromAsset(aRes.getAssets(),"Bauhaus93.TTF");
			// Default name line; only the LDPI branch below replaces it.
			textNameY=escala(36);
			
			// The order of the tests matters: MDPI under 600 wide, HDPI and LDPI are taken first,
			// so a HDPI tablet still gets HDPI values. XHDPI, any tablet, or MDPI at 600 or more
			// gets 100; XXHDPI reaches its own branch only when it is not a tablet, so an XXHDPI
			// tablet gets 100, not 150. Every bucket ends in one branch.
			if(densidad==MDPI && aWidth<600){
				ladoImagenTablero=50;
				textPuntosY=escala(50);
				textReglaY=escala(62);
				yTablero=58;
				xTablero=2;
				setImageSize("square");
			}else if(densidad==HDPI){
				ladoImagenTablero=75;
				textPuntosY=escala(50);
				textReglaY=escala(62);
				yTablero=93;
				xTablero=3;
				setImageSize("normal");
			}else if(densidad==LDPI){
				ladoImagenTablero=24;
				textNameY=escala(10);
				textPuntosY=escala(23);
				textReglaY=escala(35);
				yTablero=30;
				xTablero=6;
				setImageSize("square");
			}else if(densidad==XHDPI || isTablet() || (densidad==MDPI && aWidth>=600) ){
				ladoImagenTablero=100;
				textPuntosY=escala(50);
				textReglaY=escala(62);
				yTablero=115;
				xTablero=3;
				setImageSize("large");
			}else if(densidad==XXHDPI ){
				ladoImagenTablero=150;
				textPuntosY=escala(50);
				textReglaY=escala(62);
				yTablero=115;
				xTablero=3;
				setImageSize("large");
			}
			
			
			// Raw density factor, used by calcula for margins in rect_0_contiene and to detect
			// LDPI screens.
			density = res.getDisplayMetrics().density;
			

			
			
			p_rect_0=new Paint();
			p_rect_1=new Paint();
			
			p_rect_aux_2=new Paint();
			p_rect_aux_3=new Paint();
			p_puntos=new Paint();
			p_puntos_borde=new Paint();
			p_puntos_rojo=new Paint();
			p_puntos_azul=new Paint();
			
			p_puntos_rojo_c=new Paint();
			p_puntos_rojo_t=new Paint();
			
			p_puntos_azul_c=new Paint();
			p_puntos_azul_borde_c=new Paint();
			
			p_puntos_amarillo_c=new Paint();
			p_puntos_verde_c=new Paint();
			p_puntos_negro_c=new Paint();
			p_texto=new Paint();
			
			rect_0=new Rect();
			rect_0_contiene=new Rect();
			rect_1=new Rect();
			rect_vida=new Rect();
			rect_aux_2=new Rect();
			
		
			p_rect_0.setColor(Color.RED);
			p_rect_0.setStrokeWidth(2);
			p_rect_1.setColor(Color.BLUE);
			p_rect_1.setStrokeWidth(2);
			
			
			p_rect_0.setStyle(Paint.Style.STROKE);
			p_rect_1.setStyle(Paint.Style.STROKE);
			p_rect_aux_2.setStyle(Paint.Style.STROKE);
			p_rect_aux_2.setColor(Color.YELLOW);
			p_rect_aux_2.setStrokeWidth(2);
			p_rect_aux_3.setStyle(Paint.Style.STROKE);
			p_rect_aux_3.setColor(Color.MAGENTA);
			
			// The card back sets the card size that calcula uses for every card box, so it has to
			// be decoded before calcula.
			ValoresBaraja baraja=new ValoresBaraja();
			dorso=BitmapFactory.decodeResource(res, baraja.getBitmapCarta(4, 9));

			// Runs last because it needs the tile arrays, paints, font, dorso and
			// xTablero/yTablero set above.
			calcula();

		}

		public int getDensidad() {
			return densidad;
		}
		
		/**
		 * -1 is one column step left of escala(6): with MDPI and width 480 the step is 480/11 =
		 * 43, so the result is 6-43 = -37. 11 is taken from the right edge minus escala(xTablero),
		 * not from the array. Any other number indexes baldosaX directly, so values outside -1 to
		 * 11 throw.
		 */
		public int getBaldosaX(int number){
			int result=0;
			if(number==-1){
				int ancho=baldosaX[1]-baldosaX[0];
				ancho*=-1;
				result=escala(6)+ancho;
			}else if(number==11){
				result=width-escala(xTablero);
			}else{
				result=baldosaX[number];
			}
			
			return result;
		}
		
		/**
		 * -1 gives the row above the first one, with a step of (height-escala(148))/11 in integer
		 * math. E.g. MDPI, yTablero 58, height 800: (800-148)/11 = 59, so 58-59 = -1. Other
		 * numbers read baldosaY, where the step is escala(332)/11 instead.
		 */
		public int getBaldosaY(int number){
			int result=0;
			if(number==-1){
				result=escala(yTablero)-(Math.round((height-escala(148))/11))*1;
			}else{
				result=baldosaY[number];
			}
			
			return result;
		}
		
		private void calcula() {
			
			// The step is width/11 by integer division, so the columns can fall short of the right
			// edge: MDPI, width 480, xTablero 2 gives 2+43a, with index 11 at 475.
			for(int a=0;a<12;a++){
				baldosaX[a]=escala(xTablero)+(Math.round(width/11)*a);
			}
			
			// Row spacing does not depend on the height: MDPI gives 332/11 = 30, so with yTablero
			// 58 the rows run 58, 88 … 388.
			for(int a=0;a<12;a++){
				baldosaY[a]=escala(yTablero)+(Math.round(escala(332)/11)*a);
			}
			
			
			
			p_cabecera_izq.setStyle(Paint.Style.FILL);
			p_cabecera_izq.setTextSize(res.getDimension(R.dimen.texto10));
			p_cabecera_izq.setTextAlign(Paint.Align.LEFT);
			p_cabecera_izq.setTypeface(Typeface.SANS_SERIF);
			p_cabecera_izq.setColor(Color.WHITE);
			
			p_cabecera_der.setStyle(Paint.Style.FILL_AND_STROKE);
			p_cabecera_der.setTextSize(res.getDimension(R.dimen.texto10));
			p_cabecera_der.setTextAlign(Paint.Align.RIGHT);
			p_cabecera_der.setTypeface(Typeface.SANS_SERIF);
			p_cabecera_der.setColor(Color.WHITE);
			
			p_cabecera_cent.setStyle(Paint.Style.FILL_AND_STROKE);
			p_cabecera_cent.setTextSize(res.getDimension(R.dimen.texto15));
			p_cabecera_cent.setTextAlign(Paint.Align.CENTER);
			p_cabecera_cent.setTypeface(Typeface.SANS_SERIF);
			p_cabecera_cent.setColor(Color.WHITE);
			
			p_cabecera_partida.setStyle(Paint.Style.FILL_AND_STROKE);
			
			// LDPI and MDPI use the texto23 dimension, denser screens texto18.
			if(densidad>MDPI){
				p_cabecera_partida.setTextSize(res.getDimension(R.dimen.texto18));
			}else{
				p_cabecera_partida.setTextSize(res.getDimension(R.dimen.texto23));
			}
			
			
			p_cabecera_partida.setTextAlign(Paint.Align.RIGHT);
			p_cabecera_partida.setTypeface(font);
			p_cabecera_partida.setColor(Color.WHITE);
			
			p_cabecera_tiempo.setStyle(Paint.Style.FILL_AND_STROKE);
			
			if(densidad>MDPI){
				p_cabecera_tiempo.setTextSize(res.getDimension(R.dimen.texto18));	
			}else{
				p_cabecera_tiempo.setTextSize(res.getDimension(R.dimen.texto23));
			}
		
			p_cabecera_tiempo.setTextAlign(Paint.Align.LEFT);
			p_cabecera_tiempo.setTypeface(font);
			p_cabecera_tiempo.setColor(Color.WHITE);
			
			p_cabecera_app_name.setStyle(Paint.Style.FILL_AND_STROKE);
			p_cabecera_app_name.setTextSize(res.getDimension(R.dimen.texto25));
			p_cabecera_app_name.setTextAlign(Paint.Align.CENTER);
			p_cabecera_app_name.setTypeface(font);
			
			p_cabecera_app_name.setColor(Color.WHITE);
			
			p_botonera.setStyle(Paint.Style.FILL);
			p_botonera.setColor(Color.LTGRAY);
			
			p_filo_botonera.setStyle(Paint.Style.STROKE);
			p_filo_botonera.setStrokeWidth(2);
			p_filo_botonera.setColor(Color.BLACK);
			
			// For LDPI only botones2Height is set; the other three heights keep their previous
			// values, which are zero if no branch has set them.
			if(densidad>MDPI){
				botoneraHeight=percentHeight(25.58f);
				palilloHeight=percentHeight(87.42f);
				botonesHeight=percentHeight(72f);
				botones2Height=percentHeight(67f);
			}else if(densidad==LDPI){
				botones2Height=percentHeight(67.8f);
			}else{
				botoneraHeight=percentHeight(29.58f);
				palilloHeight=percentHeight(85.42f);
				botonesHeight=percentHeight(72f);
				botones2Height=percentHeight(66.8f);
			}
			
			facebookImageMeX=escala(1);
			facebookImageMeY=escala(1);
			flagImageMeX=percentWidth(1.563f);
			flagImageMeY=percentHeight(1.042f);


			p_puntos_rojo.setStyle(Paint.Style.FILL);
			p_puntos_rojo.setTextSize(res.getDimension(R.dimen.texto25));
			p_puntos_rojo.setTextAlign(Paint.Align.CENTER);
			p_puntos_rojo.setTypeface(font);
			p_puntos_rojo.setColor(Color.RED);
			p_puntos_rojo.setStrokeWidth(4);
			
			p_puntos_azul.setStyle(Paint.Style.FILL);
			p_puntos_azul.setTextSize(res.getDimension(R.dimen.texto25));
			p_puntos_azul.setTextAlign(Paint.Align.CENTER);
			p_puntos_azul.setTypeface(font);
			p_puntos_azul.setColor(Color.BLUE);
			p_puntos_azul.setStrokeWidth(4);
			
			p_puntos_rojo_c.setStyle(Paint.Style.FILL);
			p_puntos_rojo_c.setTextSize(res.getDimension(R.dimen.texto25));
			p_puntos_rojo_c.setTextAlign(Paint.Align.CENTER);
			p_puntos_rojo_c.setTypeface(font);
			p_puntos_rojo_c.setColor(Color.parseColor("#f04d2a"));
			
			p_puntos_rojo_t.setStyle(Paint.Style.FILL);
			p_puntos_rojo_t.setTextSize(res.getDimension(R.dimen.texto30));
			p_puntos_rojo_t.setTextAlign(Paint.Align.CENTER);
			p_puntos_rojo_t.setTypeface(font);
			p_puntos_rojo_t.setColor(Color.parseColor("#f04d2a"));
			
			p_puntos_azul_c.setStyle(Paint.Style.FILL);
			p_puntos_azul_c.setTextSize(res.getDimension(R.dimen.texto25));
			p_puntos_azul_c.setTextAlign(Paint.Align.CENTER);
			p_puntos_azul_c.setTypeface(font);
			p_puntos_azul_c.setColor(Color.parseColor("#6babca"));
			
			p_puntos_azul_borde_c.setStyle(Paint.Style.STROKE);
			p_puntos_azul_borde_c.setTextSize(res.getDimension(R.dimen.texto25));		
			p_puntos_azul_borde_c.setColor(Color.BLACK);
			p_puntos_azul_borde_c.setStrokeWidth(6f);
			p_puntos_azul_borde_c.setTypeface(font);
			p_puntos_azul_borde_c.setTextAlign(Paint.Align.CENTER);
			
			p_puntos_amarillo_c.setStyle(Paint.Style.FILL);
			p_puntos_amarillo_c.setTextSize(res.getDimension(R.dimen.texto25));
			p_puntos_amarillo_c.setTextAlign(Paint.Align.CENTER);
			p_puntos_amarillo_c.setTypeface(font);
			p_puntos_amarillo_c.setColor(Color.argb(0xff, 0xfa, 0xc0, 0x00));
			
			p_puntos_verde_c.setStyle(Paint.Style.FILL);
			p_puntos_verde_c.setTextSize(res.getDimension(R.dimen.texto25));
			p_puntos_verde_c.setTextAlign(Paint.Align.CENTER);
			p_puntos_verde_c.setTypeface(font);
			p_puntos_verde_c.setColor(Color.parseColor("#8ca23f"));
			
			
			p_puntos_negro_c.setStyle(Paint.Style.FILL);
			p_puntos_negro_c.setTextSize(res.getDimension(R.dimen.texto30));
			p_puntos_negro_c.setTextAlign(Paint.Align.CENTER);
			p_puntos_negro_c.setTypeface(font);
			p_puntos_negro_c.setColor(Color.BLACK);
			
			
			p_puntos.setStyle(Paint.Style.FILL);
			p_puntos.setColor(Color.argb(0xff, 0xfa, 0xc0, 0x00));
			p_puntos.setTextSize(res.getDimension(R.dimen.texto30));
			p_puntos.setTextAlign(Paint.Align.CENTER);
			p_puntos.setTypeface(font);
			
			p_puntos_borde.setStyle(Paint.Style.STROKE);
			p_puntos_borde.setTextSize(res.getDimension(R.dimen.texto30));
			p_puntos_borde.setTextAlign(Paint.Align.CENTER);
			p_puntos_borde.setTypeface(font);
			p_puntos_borde.setStrokeWidth(6f);
			p_puntos_borde.setColor(Color.BLACK);
			
			p_texto.setStyle(Paint.Style.FILL);
			p_texto.setTextAlign(Paint.Align.CENTER);
			p_texto.setTypeface(Typeface.DEFAULT);
			p_texto.setColor(Color.WHITE);
			p_texto.setTextSize(res.getDimension(R.dimen.texto15));
			
			
			// Only for density under 1: widens rect_0_contiene by 1.15% of the height above and
			// below.
			float var_density=0f;
			
			if (density < 1) {
				var_density=1.15f; // ldpi
			}
			
			int widthCard=dorso.getWidth();
			int heightCard=dorso.getHeight();
			
			
			
			// Slot 0 starts 5.125% of the width left of centre, and slot 1 starts 26% further
			// right. Both are centred vertically on the card height. E.g. width 480, height 800
			// and a card 100 high: x 240-25 = 215 and 215+125 = 340, y 400-50 = 350.
			int esq_sup_der_x_0=percentWidth(50f)-percentWidth(5.125f);
			int esq_sup_der_x_1=esq_sup_der_x_0+percentWidth(26f);
			int esq_sup_der_y_0=percentHeight(50f)-heightCard/2;
			int esq_sup_der_y_1=esq_sup_der_y_0;
			
			
			int esq_sup_der_x_v=percentWidth(2f);
			int esq_sup_der_y_v=esq_sup_der_y_0;
			
			// Each card box is the card size plus an escala(5) margin.
			rect_0.set(esq_sup_der_x_0,esq_sup_der_y_0,esq_sup_der_x_0+widthCard+escala(5),esq_sup_der_y_0+heightCard+escala(5));
			// A wider target around the centre, padded by 25 and 30 raw pixels times density on
			// the sides and top and bottom.
			rect_0_contiene.set(percentWidth(50f)-percentWidth(3.125f)-Math.round(25*density), percentHeight(50f)+percentHeight(1.041666f-var_density)-Math.round(30*density), percentWidth(50f)+percentWidth(14.6875f)+Math.round(25*density),percentHeight(50f)+percentHeight(19.375f+var_density)+Math.round(30*density));
			rect_1.set(esq_sup_der_x_1,esq_sup_der_y_1,esq_sup_der_x_1+widthCard+escala(5),esq_sup_der_y_1+heightCard+escala(5));
			// Runs from 2% of the width at the card top down to 35.625% of the width and 57.5% of
			// the height.
			rect_vida.set(esq_sup_der_x_v,esq_sup_der_y_v,percentWidth(35.625f),percentHeight(50f)+percentHeight(7.5f));
			rect_aux_2.set(esq_sup_der_x_v,esq_sup_der_y_v,esq_sup_der_x_v+widthCard+escala(5),esq_sup_der_y_v+heightCard+escala(5));
			
			
			// Centre of rect_aux_2 plus half a card width, which lands about escala(5)/2 pixels
			// inside its right edge.
			vidaX=(rect_aux_2.centerX()+((widthCard)/2));
			vidaY=rect_aux_2.centerY();
			
			
			
			
			cartas_mesaX=percentWidth(37f);
			cartas_mesaX_Inc=percentWidth(24f);
			cartas_puntosX=percentWidth(5f);
			
			androidX=percentWidth(89.0625f);
			androidY=percentHeight(50f)+percentHeight(10.83333f);
			
			humanoY=percentHeight(50f)-percentHeight(20.83333f);
		
			textoX=percentWidth(78.125f);
			textoX2=percentWidth(21.875f);
			textoY=percentHeight(5.208333f);

			numPaintX_0=percentWidth(41.66667f);
			numPaintX_1=percentWidth(9.375f);
	    	
			
			// y_0 is 81% in both branches; only y_1 differs, 22% on MDPI and 26% otherwise.
			if(densidad==MDPI){
				y_0=percentHeight(81f);
				y_1=percentHeight(22f);
			}else{
				y_0=percentHeight(81f);
				y_1=percentHeight(26f);
			}
	    	
			cartas_puntosY_0=y_0;
			cartas_puntosY_1=y_1;
			// Score text sits escala(6) below the matching card-count line.
			puntosY_0=y_0+escala(6);
			puntosY_1=y_1+escala(6);
			
			
			
			// The bottom number goes 5% of the height above y_0 and the top one 10% below y_1.
			numeroY_0=y_0-percentHeight(5f);
			numeroY_1=y_1+percentHeight(10f);
			
			
			
			latencia_texto_x=rect_aux_2.left+percentWidth(2.5f);
			latencia_texto_y=rect_aux_2.top-percentHeight(1f);
			
			latencia_icono_x=rect_aux_2.left-percentWidth(1.5f);
			latencia_icono_y=rect_aux_2.top-percentHeight(3f);
		
		}
		
		/**
		 * Flag resource ids come from FlagManager for the user's country code and the opponent's
		 * country. Nothing in the constructor or calcula calls this, so both flags stay null until
		 * it runs.
		 */
		public void calculaBanderas(){
			flag_me=BitmapFactory.decodeResource(res, FlagManager.getFlag(GlobalBean.getUsuario().getCodPais()));
			
			flag_oponent=BitmapFactory.decodeResource(res, FlagManager.getFlag(GlobalBean.getOponente().getPais()));
		
		}

		/**
		 * Turns a value given in MDPI pixels into pixels for the bucket: ×0.75, ×1, ×1.5, ×2 or
		 * ×3. E.g. escala(36) is 54 on HDPI, and escala(6) on LDPI is round(4.5) = 5. Density
		 * 2.625 and 4 both get ×3, and a densidad outside 0 to 4 gives 0.
		 */
		public int escala(int aDim){
			
			int result=0;
			
			if(densidad==LDPI){	
				result=Math.round(aDim*0.75f);
			}else if(densidad == MDPI){
				result=aDim;
			}else if(densidad == HDPI){
				result=Math.round(aDim*1.5f);
			}else if(densidad == XHDPI){
				result=aDim*2;
			}else if(densidad == XXHDPI){
				result=aDim*3;
			}
			
			return result;
		}

		/**
		 * One of "square", "normal" or "large", chosen in the constructor from the density bucket.
		 */
		public String getImageSize() {
			return imageSize;
		}

		public void setImageSize(String imageSize) {
			this.imageSize = imageSize;
		}

		public boolean isTablet() {
			return isTablet;
		}

		/**
		 * Changes only the flag; the layout that depends on it was already chosen in the
		 * constructor and is not recomputed.
		 */
		public void setTablet(boolean isTablet) {
			this.isTablet = isTablet;
		}
		
		
}
