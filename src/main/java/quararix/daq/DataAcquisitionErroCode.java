/*
 * Error codes for data acquisition; toString returns message text looked up by the constant's name
 * through a helper bound to this enum.
 */
package quararix.daq;

import quararix.util.MessageHelper;

/**
 * 数据采集模块错误代码
 * 
 *
 */
public enum DataAcquisitionErroCode {
	VALUE_LIST_NOT_EXIST;

	private final static MessageHelper HELPER = MessageHelper
            .getInstance(DataAcquisitionErroCode.class);
	@Override
	public String toString() {
		return HELPER.getMessage(name());
	}
}
