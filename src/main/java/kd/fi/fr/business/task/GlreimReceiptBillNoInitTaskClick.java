/*
 * Click handler for the synchronization task's progress entry. When the task has ended, it clears
 * the task and shows the success and failure counts that GlreimReceiptBillNoInitTask stored as
 * custom data. While the task is still running, it opens the built-in sch_taskprogress form
 * modally on the parent view, or reports that the task page is closed when there is no parent
 * view.
 */
package kd.fi.fr.business.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class GlreimReceiptBillNoInitTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        // 1.获取当前任务的进度信息
        TaskInfo taskInfo = queryTask();

        // 2.获取当前页面对象
        IFormView mainView = getMainView();

        //3.获得父类
        IFormView parentView = getParentView();

        //4.在进度界面查看：若任务结束，显示任务结果信息，同时清除任务执行完成的信息。否则打开进度条。
        if (taskInfo.isTaskEnd()) {
            //若任务结束，清除任务缓存
            e.setClearTask(true);

            //若任务结束，显示任务执行结束提示信息
            String data = taskInfo.getData();
            // If the task left no data string, the task is still cleared but no result message
            // appears.
            if (StringUtils.isNotEmpty(data)) {
                JSONObject dataObj = SerializationUtils.fromJsonString(data, JSONObject.class);

                // getIntValue yields 0 for a missing key, so a result without counts shows zero
                // successes and zero failures.
                int successCount = dataObj.getIntValue("successCount");
                int failureCount = dataObj.getIntValue("failureCount");
                //获得任务结果提示
                String message = String.format(ResManager.loadKDString("收款处理单据号同步完成，成功%1$s条，失败%2$s条。", "GlreimReceiptBillNoInitTaskClick_0", "fi-fr-business", new Object[0]), successCount, failureCount);
                getMainView().showMessage(message);
            }
        } else {
            //若任务未结束，打开进度条
            //若父view为空，则提示任务页面已关闭，无法打开进度界面。
            if (parentView == null) {
                // Messages go to the main view, which is why this case can still be reported after
                // the parent view is gone.
                getMainView().showMessage(ResManager.loadKDString("任务页面已关闭，无法打开进度界面。", "GlreimReceiptBillNoInitTaskClick_1", "fi-fr-business", new Object[0]));
            } else {
                showProgressForm(parentView);
            }
        }
    }

    private void showProgressForm(IFormView view) {
        // A second click while the progress form exists returns here and opens no duplicate form.
        if (isExistProgressForm()) {
            return;
        }

        //创建类似客户端使用的展示页面对象
        FormShowParameter showParameter = new FormShowParameter();
        //设置页面id，进度条页面id为固定内置值"sch_taskprogress"
        showParameter.setFormId("sch_taskprogress");
        //设置页面为弹出模态窗口模式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //添加页面标题
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            // Without a caption in the job form info, the progress form keeps its own title.
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        //添加任务执行的应用号
        showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
        //添加任务信息
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        //添加任务标识
        showParameter.getCustomParams().put("sch_taskid", getTaskId());
        //添加进度条界面的关闭回调事件
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());

        //打开进度条
        view.showForm(showParameter);
        //向前台发送界面动作
        getMainView().sendFormAction(view);
        //设置进度条界面缓存标识
        setProgressPageId(showParameter.getPageId());
    }
}
