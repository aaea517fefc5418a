/*
 * Holds the settings bound from the tsd.dictionary-provider prefix: the folder where dictionary
 * indexes are written and the cache settings for those indexes. Equality and hash code cover both
 * fields.
 */
package org.talend.tsd.dictionary.provider.config;

import java.util.Objects;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.talend.tsd.utils.CacheProperties;

@ConfigurationProperties(prefix = "tsd.dictionary-provider")
public class DictionaryProviderProperties {

    /**
     * Folder to store the indexes created for the dictionaries.
     */
    private String indexFolder;

    /**
     * Starts with default cache settings so that binding can fill the nested index-cache keys
     * without a null check.
     */
    @NestedConfigurationProperty
    private CacheProperties indexCache = new CacheProperties();

    public DictionaryProviderProperties() {
    }

    /**
     * Unlike the no-argument constructor, this one takes indexCache as given, so passing null
     * leaves it null.
     */
    public DictionaryProviderProperties(String indexFolder, CacheProperties indexCache) {
        this.indexFolder = indexFolder;
        this.indexCache = indexCache;
    }

    public String getIndexFolder() {
        return indexFolder;
    }

    public void setIndexFolder(String indexFolder) {
        this.indexFolder = indexFolder;
    }

    public CacheProperties getIndexCache() {
        return indexCache;
    }

    public void setIndexCache(CacheProperties indexCache) {
        this.indexCache = indexCache;
    }

    @Override
    public String toString() {
        return "DictionaryProviderProperties{" +
                "indexFolder='" + indexFolder + '\'' +
                ", indexCache=" + indexCache +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DictionaryProviderProperties that = (DictionaryProviderProperties) o;
        // Objects.equals treats two nulls as equal, so unset fields compare without errors.
        return Objects.equals(indexFolder, that.indexFolder)
                && Objects.equals(indexCache, that.indexCache);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexFolder, indexCache);
    }
}
