/*
 * Thin service over the OWL job and job-task mappers. Each method passes its arguments straight to
 * one mapper call and returns the result, covering job CRUD, paged job lists and the rows that
 * relate jobs to tasks.
 */
package jes.ioc.s.owl;

import java.util.List;
import java.util.Map;

import jes.ioc.dao.owl.OwlJobMapper;
import jes.ioc.dao.owl.OwlJobTaskMapper;
import jes.sys.entity.owl.OwlJob;
import jes.sys.entity.owl.OwlJobTask;
import jes.sys.entity.owl.OwlJobTaskKey;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OwlJobService {
    @Autowired
    private OwlJobMapper jobMapper;
    @Autowired
    private OwlJobTaskMapper jobTaskMapper;
    
    public OwlJob selectByPrimaryKey(String jobId){
    	return jobMapper.selectByPrimaryKey(jobId) ; 
    }
    public int insert(OwlJob job){
    	return jobMapper.insertSelective(job) ; 
    }
    public int update(OwlJob job){
    	return jobMapper.updateByPrimaryKey(job) ; 
    }
    /**
     * RowBounds skips offset rows and returns at most limit rows; getCount takes the same params
     * map to give the total for paging.
     */
    public List<OwlJob> getJobByPage(int offset,int limit , Map<String, String> params){
    	return jobMapper.getJobByPage(new RowBounds(offset ,limit) , params) ; 
    }
    public int getCount(Map<String, String> params){
    	return jobMapper.getCountJobByPage(params) ; 
    }
    /**
     * Only the job row is deleted here; its job-task relations are removed separately through
     * removeJobTaskRelations.
     */
    public int removeJob(String jobId){
    	return jobMapper.deleteByPrimaryKey(jobId) ; 
    }
    //owljob -- owltask
    public int addJobTaskRelation(OwlJobTask task){
    	return jobTaskMapper.insert(task) ; 
    }
    
    public List<OwlJobTask> getJobTaskRelation(String jobId){
    	return jobTaskMapper.selectByJobId(jobId) ; 
    }
    public int removeJobTaskRelation(OwlJobTaskKey key){
    	return jobTaskMapper.deleteByPrimaryKey(key) ; 
    }
    public int removeJobTaskRelations(String jobId){
    	return jobTaskMapper.removeJobTaskRelations(jobId) ; 
    }
    
    public OwlJobTask selectByPrimaryKey(OwlJobTaskKey key){
    	return jobTaskMapper.selectByPrimaryKey(key) ; 
    }
    /**
     * Keyed by task id rather than job id, for clearing the relations of one task.
     */
    public int removeJobTaskRelationByTask(String taskId){
    	return jobTaskMapper.removeJobTaskRelationByTask(taskId) ; 
    }
    public List<Map<String,String>> getOwlDataSource(){
        return jobMapper.getOwlDataSource() ;
    }
    public List<OwlJob> listJobs(){
    	return jobMapper.getAllJob();
    }
    
}
