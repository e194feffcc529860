/*
 * Exposes OWL job runs to DJOB by forwarding to runJob4OwlTask, which runs the job on the calling
 * thread.
 */
package jes.ioc.s.owl;

import jes.pub.annotation.DjobService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@DjobService
public class OwlJobOnDjobService {

    @Autowired
    private OwlJobFactoryService factoryService;
    
    
    /**
     * A null clearAll throws NullPointerException when it is unboxed.
     */
    public void runJob(String dataDate,Boolean clearAll,String jobId){
        factoryService.runJob4OwlTask(jobId, clearAll, dataDate);
    }
}
