/*
 * Reloads a watched configuration file whenever it changes, and applies the result to the
 * ClientConfig given at construction. As a commons-io listener it is driven by a
 * FileAlterationObserver, which calls onStart and onStop around each check and onFileChange for
 * each modified file. Only onFileChange does any work here.
 */
package com.pelbevia.client.config;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileListener extends FileAlterationListenerAdaptor {
	/**
	 * Log
	 */
	private final static Logger log = LoggerFactory.getLogger(FileListener.class);
	/**
	 * fileName
	 */
	private String fileName;
	/**
	 * ClientConfig
	 */
	private ClientConfig clientConfig; 
	
	

	public FileListener(String fileName, ClientConfig clientConfig) {
		this.fileName = fileName;
		this.clientConfig = clientConfig;
	}

	@Override
	public void onStart(final FileAlterationObserver observer) {
		//do nothing
	}

	@Override
	public void onStop(final FileAlterationObserver observer) {
		//do nothing
	}
	
	/**
	 * Each change parses into a new ClientConfigContent, so values from an earlier load cannot
	 * leak into this one. Any exception from opening, parsing or applying the file is logged and
	 * swallowed, so the observer keeps checking afterwards.
	 */
	@Override
	public void onFileChange(final File file) {
		log.info("config File changed! reload ans: {}", file.getName());
		ClientConfigContent configContent = new ClientConfigContent();
		try {
			InputStream inputStream = new FileInputStream(file);
			XmlUtils.load(configContent, inputStream);
			if(configContent != null) {
				clientConfig.resetClientConfig(configContent);
				log.info("Configuration Information After Changes to the Configuration File:{}", clientConfig.toString());
			}
		} catch (Exception e) {
			log.error("Exception occurred while converting client configuration file [{}]: [{}]", file.getName(), e);
		}
	}
}
