/*
 * Starts and stops the product's background parts as a framework service, and what it runs depends
 * on whether the product is integrated into another product. In standalone mode, start launches
 * the METrack thread and a separate thread that starts Elasticsearch and records its start time.
 * In that mode, stop shuts down Elasticsearch, METrack and the Exchange PowerShell runspaces. In
 * integrated mode, start only sets the COLD_START product parameter to false. Technician sync
 * modules are published in both modes.
 */
package com.calvodex.rmp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.dbsync.RMPPublisherUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.util.logging.Logger;

public class RMPService implements Service{

	private static final Logger logger = Logger.getLogger(RMPService.class.getName());
    @Override
    public void start() {
        // Any exception is printed and swallowed, so start never throws to the framework.
        try {
            logger.info("Starting RecoveryManager Plus ...");
            String homeDir = System.getProperty("server.home");
            String confDir = homeDir + File.separator + "conf";
            if (!GeneralUtil.isRMPIntegratedToADMP()) {
                METrack me = new METrack(confDir, homeDir, "mickeylite", null);
                Thread metrack = new Thread(me);
                metrack.start();
            }

            // Elasticsearch starts on its own thread so start returns without waiting for it. A
            // failure there is only logged and does not stop the rest of start.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (!GeneralUtil.isRMPIntegratedToADMP()) {
                            ESUtil.startElasticsearch();
                            ESUtil.setEsStartedTime();
                        }
                    } catch (Exception ex) {
                        logger.severe("Exception while starting elasticsearch from RMPService ex : " + LogWriter.getStackTrace(ex));
                    }
                }
            }.start();
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                CommonUtil.setProductParamValue("2", "COLD_START", "false");
            }
            RMPPublisherUtil.publishTechnicianSyncModules();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void stop() throws Exception {
		logger.info("Stopping RecoveryMagaer Plus ...");
        if (!GeneralUtil.isRMPIntegratedToADMP()) {
            // Elasticsearch is stopped only when it is reported available, while METrack and
            // runspace shutdown always run in standalone mode.
            if (RMPCommonUtil.isElasticSearchAvailable()) {
                logger.info("Stopping Elastic search ...");
                ESUtil.stopElasticsearch(true);
            }
            logger.info("Stopping METRACK...");
        	METrack.shutdown();

            logger.info("Stopping Exchange Runspace ...");
            ExchangeManagedNative.closeExchangePowerShellRunspaces();
        }
    }

	/**
	 * Only logs; nothing is released here, and create below likewise only logs.
	 */
	@Override
	public void destroy() throws Exception {
		logger.info("Destroying RecoveryMagaer Plus ...");
	}

	@Override
	public void create(DataObject dobj) throws Exception {
		logger.info("Creating RecoveryMagaer Plus ...");
	}

}
