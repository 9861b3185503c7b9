/*
 * Decides whether a drag and drop of a data acquisition resource in the catalog is allowed, by
 * comparing the dragged element's type string with the target folder's type.
 */
package quararix.daq;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.IDragListener;

/**
 * 数据采集资源（采集配置ImportConfig、值列表设置）的拖放处理
 * 
 */
public class DAQDragHandler implements IDragListener{
    /**
     * 该方法用于判断当前拖放事件是否允许执行
     * @param element 被拖拽对象
     * @param toDir 被拖拽对象目标文件夹
     * @return 1=允许执行：采集配置拖入DEFAULT_TREENODE或SELF_TREENODE文件夹，
     *           值列表设置拖入DAQ_VALUE_LIST_SETTINGS目录
     *        -1=需要拖放后台判断是否允许
     */
    public int canDrag(ICatalogElement element, ICatalogElement toDir){
    	// Each comparison calls equals on the literal, so a null type falls through to -1 instead
    	// of throwing.
    	String elemType = element.getType();
    	String dirType = toDir.getType();
    	if("DAQ_IMPORTCONFIG".equals(elemType)
    			&& ("DEFAULT_TREENODE".equals(dirType)
    					|| "SELF_TREENODE".equals(dirType))){
    		return 1;
    	}else if("DAQ_VALUE_LIST_SETTING".equals(elemType)
    			&& ("DAQ_VALUE_LIST_SETTINGS".equals(dirType))){
    		return 1;
    	}else{
    		return -1;
    	}
    }
}
