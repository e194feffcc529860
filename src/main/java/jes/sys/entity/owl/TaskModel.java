/*
 * Bundles one task definition with its dependency rows so both can be read together.
 */
package jes.sys.entity.owl;

import java.util.List;
import java.util.Map;

/**
 * 
 * owl task 阅读方便的模型，包含了定义和依赖关系
 */
public class TaskModel {
    private OwlTask owlTask;
    /**
     * Each dependency is a loose column-name-to-value map, not a typed object, so readers must
     * know the keys used by the code that fills it.
     */
    private List<Map<String, Object>> dependInfos;


    public OwlTask getOwlTask() {
        return owlTask;
    }


    public void setOwlTask(OwlTask owlTask) {
        this.owlTask = owlTask;
    }


    public List<Map<String, Object>> getDependInfos() {
        return dependInfos;
    }


    public void setDependInfos(List<Map<String, Object>> dependInfos) {
        this.dependInfos = dependInfos;
    }


}
