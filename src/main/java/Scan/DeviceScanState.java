/*
 * Progress of a scanner's pass; SerialScanner sets INPROGRESS each pass.
 */
package Scan;

public enum DeviceScanState {
	NA,
	INPROGRESS
}
