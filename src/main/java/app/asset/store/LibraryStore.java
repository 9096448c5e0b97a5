/*
 * Declares storage operations for Asset and AssetFile values: saving and updating files one at a
 * time or in lists, deleting pages by asset or by single file, looking files up by key strings,
 * clearing records for a user and entrance pair, and yes-or-no existence checks.
 */
package app.asset.store;

import com.ralrelix.domain.Asset;
import com.ralrelix.domain.AssetFile;

import java.util.List;

public interface LibraryStore {

    void deleteNonEpubPages(Asset asset);

	void save(AssetFile f);

	void deleteEpubPages(Asset asset);

	void deletePage(AssetFile f);

	AssetFile findByKey(String serialId, String pageSeq);

	AssetFile findMatching(String downloadStatus, String pageSeq, List<String> arrMd5);

	void saveAll(List<AssetFile> files);

	void updateAll(List<AssetFile> files);

	void clearByPair(String userId, String entranceId);

	boolean isPageAbsent(String userId, String assetId, String entranceId, String pageId, String dPageType);

	AssetFile findOrCreate(String serialId, String pageSeq, List<String> pages);

	void updateFields(String userId, String entranceId, String assetId, String mediaType);

	boolean hasPages(String assetSerialId);

	AssetFile findLatest(String downloadStatus, String pageSeq);

}
