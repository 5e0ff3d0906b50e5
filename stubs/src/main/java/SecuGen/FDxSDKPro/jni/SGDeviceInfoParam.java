package SecuGen.FDxSDKPro.jni;

/**
 * STAND-IN for the SecuGen FDx SDK Pro device information (see JSGFPLib). Only the fields the project
 * reads.
 */
public class SGDeviceInfoParam {
	public int imageWidth;
	public int imageHeight;
}
