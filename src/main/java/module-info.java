/**
 * Declares the qcinterface module: it requires logging, XML binding, serial, mDNS, USB and
 * qcommon, exports eight packages and opens three.
 */
module qcinterface {
	requires java.base;
	requires java.logging;
	requires jakarta.xml.bind;

	requires com.fazecast.jSerialComm;
	requires javax.jmdns;
	requires usb4java;

	requires qcommon;

	exports commandBase;
	exports dalmeMex;
	exports lanviTra;
	exports dalmeMexSerial;
	exports jalneLin;
	exports device;
	exports Quarch;
	exports Scan;

	opens dalmeMex;
	opens dalmeMexSerial;
	opens jalneLin;
}
