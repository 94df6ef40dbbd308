/*
 * Runnable that holds one cluster action and its arguments, so ESClusterActions.executeAction can
 * run off the caller's thread. A failure is logged at SEVERE, not passed back to whoever submitted
 * it.
 */
package com.calvodex.rmp.es.cluster;

import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryMapper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ESClusterTask implements Runnable {
    
    private String action;
    private NodeConfiguration prop;
    private RepositoryMapper repositoryMapper;
    private RepositoryMapper changeRepositoryMapper;
    private RepositoryMapper.Modules module;
    
    public ESClusterTask(String action, NodeConfiguration prop, RepositoryMapper repositoryMapper, RepositoryMapper changeRepositoryMapper, RepositoryMapper.Modules module){
        this.action = action;
        this.prop = prop;
        this.repositoryMapper = repositoryMapper;
        this.changeRepositoryMapper = changeRepositoryMapper;
        this.module = module;
    }

    @Override
    public void run() {
        try {
            // The fields are set only in the constructor, so running the same instance again
            // repeats the same action with the same arguments.
            ESClusterActions.executeAction(action, prop, repositoryMapper, changeRepositoryMapper, module);
        } catch (Exception ex) {
            Logger.getLogger(ESClusterTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
