package de.lanraro.qpic;

/**
 * Step direction when moving between pictures. CURRENT means no step.
 */
enum Order
{
	NEXT,			// Bild in zeitlich eigentlich vorwärtiger Richtung
	CURRENT,		// kein Zeit-Schritt, jedoch wurde die Bildliste geändert
	PREVIOUS		// Bild in zeitlich eigentlich rückwärtiger Richtung
}
