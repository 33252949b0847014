package kd.fi.fr.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;

/**
 *
 * 【DAP】环境下业务插件回写基类
 *
 */
public abstract class AbstractFrDAPWriteBackUtils extends AbstractDapWriteBackImpl {

    /***
     *  获取dap数据库路由信息,默认为fi库,注意请检查自己账套所属dap的路由信息
     * @return 数据库路由信息
     */
    @Override
    protected DBRoute getDBRoute() {
        // Every write-back here uses the "fi" route. A subclass whose DAP lives elsewhere must
        // override this.
        return DBRoute.of("fi");
    }

    /**
     * 获取凭证生成状态的字段
     * @return
     */
    @Override
    protected String getVchStatusField() {
        // fisgenvoucher is set to true when a voucher is generated and false when generation
        // fails.
        return "fisgenvoucher";
    }

    /***
     * 生成凭证成功时
     * @return
     */
    @Override
    protected Object getVchEnableStatus() {
        return true;
    }

    /**
     * 生成凭证失败时
     * @return
     */
    @Override
    protected Object getVchDisableStatus() {
        return false;
    }

    /**
     * 用于处理删除凭证的业务单据号、单据类型
     * @param fieldValueMapping 数据库查询值
     * @param voucher 凭证实体标识
     * @param billID 单据ID
     */
    @Override
    protected abstract void  handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID);


    /**
     * 用于处理生成凭证的业务单据号、单据类型
     * @param fieldValueMapping 数据库查询值
     * @param voucher 凭证实体标识
     * @param billID 单据ID
     */
    @Override
    protected abstract void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID);


}
