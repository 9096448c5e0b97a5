package app.asset.store;

import com.ralrelix.domain.Asset;
import com.ralrelix.domain.AssetFile;

import java.util.List;

/**
 * Contract for saving and looking up assets and asset files. The signatures set no rules on null
 * or duplicate input, so that handling is up to each implementation.
 */
public interface LibraryStore {

    void insertAsset(Asset asset);

	void save(AssetFile mData);

	void updateAsset(Asset asset);

	void update(AssetFile mData);

	AssetFile findByKey(String session, String itemId);

	AssetFile findMatching(String account, String name, List<String> ids);

	void saveAll(List<AssetFile> listData);

	void updateAll(List<AssetFile> listData);

	void clearByPair(String session, String account);

	boolean exists(String first, String second, String third, String fourth, String fifth);

	AssetFile findOrCreate(String itemId, String title, List<String> range);

	void updateFields(String title, String oldPrice, String newPrice, String itemId);

	boolean removeById(String itemId);

	AssetFile findLatest(String first, String second);

}
