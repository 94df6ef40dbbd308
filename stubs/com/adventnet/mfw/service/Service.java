/* Stand-in for the maker's service frame interface com.adventnet.mfw.service.Service: a service that the
 * program's start creates, starts, and stops and destroys on shut-down. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
