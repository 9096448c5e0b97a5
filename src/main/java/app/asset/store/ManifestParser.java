/*
 * Builds AuthInfo entries from the manifest elements of a parsed XML DOM document. For each
 * manifest it walks the children from last to first and keeps the elements whose id attribute
 * contains the requested type and whose media-type does not contain "x-url". Each kept item
 * becomes an AuthInfo made from its first child's text, the base prefix joined to its href, its
 * media type, and its id as the account. A null document gives null.
 */
package app.asset.store;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ralrelix.domain.AuthInfo;

public class ManifestParser {
	
	/**
	 * Joined to each href by plain string concatenation with no separator added, so a base of
	 * "dir/" and an href of "a.html" give "dir/a.html".
	 */
	public String baseHref;
	
	public ManifestParser(String base)
	{
		this.baseHref = base;
	}

	public List<AuthInfo> parseItems(Document doc,String type)
	{
		List<AuthInfo> baks = new ArrayList<AuthInfo>();
		if(doc ==null)
		{
			return null;
		}
		NodeList manifestNodes = doc.getElementsByTagName("manifest");
		if(manifestNodes == null)
		{
			return null;
		}
		for(int s= 0; s<manifestNodes.getLength();s++)
		{
			Element manifest =(Element)manifestNodes.item(s);
			if(manifest ==null)
			{
				return null;
			}
			NodeList manifestItems=manifest.getChildNodes();
			// walk the manifest children from last to first
			for(int t=manifestItems.getLength()-1; t>=0;t--)
			{
				Node item =manifestItems.item(t);
				// Skips text nodes and any node with no attributes, so only element nodes reach
				// the id check.
				if(item.getNodeName().equals("#text")||item.getNodeName()==null||item.getAttributes()==null)
					continue;
				// Matching is by substring: a type of "cover" accepts both "cover" and
				// "cover-image" ids. Because the walk runs backwards, children A, B, C that all
				// match are returned as C, B, A.
				if(item.getAttributes().getNamedItem("id").getNodeValue().indexOf(type)>-1)
				{
					String fileName = "";
					// fileName stays empty when the item has no child node.
					if(item.getFirstChild()!=null)
					{
						fileName =item.getFirstChild().getNodeValue();
					}
					String mediaType = item.getAttributes().getNamedItem("media-type").getNodeValue();
					AuthInfo bak = null;
					// Items whose media type contains "x-url" are skipped and are not added to the
					// result.
					if(mediaType.indexOf("x-url") < 0)
					{
						bak = new AuthInfo(fileName, baseHref+item.getAttributes().getNamedItem("href").getNodeValue(), mediaType);	
						bak.setAccount(item.getAttributes().getNamedItem("id").getNodeValue());
						baks.add(bak);
					}
				}
			}
		}
		return baks;
		
	}
}
