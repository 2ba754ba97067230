/*
 * Data holder for the base configuration: a list of entries, each carrying one cache URL. The list
 * is null until set, so callers must check it.
 */
package com.ralnozo.mplus.bean;

import java.util.List;

/**
 * 基础信息配置
 */
public class BaseConfiguration {

    private List<BaseCacheVoListBean> baseCacheVoList;

    public List<BaseCacheVoListBean> getBaseCacheVoList() {
        return baseCacheVoList;
    }

    public void setBaseCacheVoList(List<BaseCacheVoListBean> baseCacheVoList) {
        this.baseCacheVoList = baseCacheVoList;
    }

    public static class BaseCacheVoListBean {

        private String cacheUrl;

        public String getCacheUrl() {
            return cacheUrl;
        }

        public void setCacheUrl(String cacheUrl) {
            this.cacheUrl = cacheUrl;
        }
    }
}
