// Stand-in for the maker's qcommon library (not served): the logging and debug members that
// qcinterface calls.
module qcommon {
	requires transitive java.logging;

	exports com.quarch.qc.logging;
	exports com.quarch.qc.utils;
}
