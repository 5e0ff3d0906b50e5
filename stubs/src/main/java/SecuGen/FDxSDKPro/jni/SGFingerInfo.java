package SecuGen.FDxSDKPro.jni;

/**
 * STAND-IN for the SecuGen FDx SDK Pro finger information (see JSGFPLib). Only the fields the project
 * sets.
 */
public class SGFingerInfo {
	public int FingerNumber;
	public int ImageQuality;
	public int ImpressionType;
	public int ViewNumber;
}
