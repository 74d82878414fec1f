/*
 * Defines three fixed lists of operation descriptors, for bills, reports and plain entries, each
 * built once in a static initializer when the class loads and then read through the public fields.
 * Every entry is a JSON object with the keys operationid, name and nullIsGranted, and each list
 * starts with the entry whose operationid is "0".
 */
package rbac;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreOperationID {
    /**
     * Seventeen entries: the "0" entry, the bill and list operations, and the workflow operations.
     * These are shared static JSONArray objects, so a put anywhere changes them for every reader.
     */
    public static JSONArray billOperation=new JSONArray();
    /**
     * Three entries: the "0" entry plus export and print.
     */
    public static JSONArray reportOperation=new JSONArray();
    /**
     * Holds only the "0" entry.
     */
    public static JSONArray normalOperation=new JSONArray();
    static{
        // nullIsGranted is false for "0" and for the print, export, import and workflow ids. It is
        // true for newBill, editBill, viewBill, deleteBill, verifyBill, classEdit and saveBill.
        billOperation.put(new JSONObject().put("operationid", "0").put("name", "打开").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "newBill").put("name", "新增单据").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "editBill").put("name", "编辑单据").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "viewBill").put("name", "查看单据").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "deleteBill").put("name", "删除单据").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "verifyBill").put("name", "审核/取消审核").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "listPrint").put("name", "单据列表打印").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "listExport").put("name", "单据列表导出").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "listImport").put("name", "单据列表导入").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "classEdit").put("name", "代码分类维护").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "saveBill").put("name", "单据保存").put("nullIsGranted", true));
        billOperation.put(new JSONObject().put("operationid", "printBill").put("name", "单据打印").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "editExport").put("name", "单据导出").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "deleteFlow").put("name", "取消工作").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "handoverWork").put("name", "移交工作").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "backToFlowStart").put("name", "一键回到起点").put("nullIsGranted", false));
        billOperation.put(new JSONObject().put("operationid", "forceWorkToEnd").put("name", "强制结束工作").put("nullIsGranted", false));
        
        // Same "0" entry as the bill list, followed by the two report ids, both with nullIsGranted
        // false.
        reportOperation.put(new JSONObject().put("operationid", "0").put("name", "打开").put("nullIsGranted", false));
        reportOperation.put(new JSONObject().put("operationid", "exportReport").put("name", "报表导出").put("nullIsGranted", false));
        reportOperation.put(new JSONObject().put("operationid", "printReport").put("name", "报表打印").put("nullIsGranted", false));
        
        normalOperation.put(new JSONObject().put("operationid", "0").put("name", "打开").put("nullIsGranted", false));
    }
	
}
