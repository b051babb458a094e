/*
 * A mutable bean that pairs a domain name with its list of topic routes. The list is stored and
 * returned by reference and stays null until it is set.
 */
package com.pelbevia.client.common;

import java.util.List;

public class TopicRouteSet {
	
	private String domainName;
	
	private List<TopicRouteInfo> topicRouteInfoList;

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public List<TopicRouteInfo> getTopicRouteInfoList() {
		return topicRouteInfoList;
	}

	public void setTopicRouteInfoList(List<TopicRouteInfo> topicRouteInfoList) {
		this.topicRouteInfoList = topicRouteInfoList;
	}
	
}
