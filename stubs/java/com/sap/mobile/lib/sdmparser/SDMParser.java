// Stand-in for the OData parser library: reads an OData v2 $metadata document (EDMX) and a JSON
// service document into the model interfaces of this package.
package com.sap.mobile.lib.sdmparser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SDMParser {

	private SDMParser() {
	}

	public static ISDMODataSchema parseSchema(String xml) throws Exception {
		// Not namespace aware: attributes keep their qualified names ("sap:label").
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		final Map<String, ISDMODataEntityType> types = new LinkedHashMap<String, ISDMODataEntityType>();
		for (Element type : elements(doc.getDocumentElement(), "EntityType")) {
			types.put(type.getAttribute("Name"), new EntityType(type));
		}
		final List<ISDMODataFunctionImport> imports = new ArrayList<ISDMODataFunctionImport>();
		for (Element fi : elements(doc.getDocumentElement(), "FunctionImport")) {
			imports.add(new FunctionImport(fi));
		}
		return new ISDMODataSchema() {
			@Override
			public ISDMODataEntityType getEntityType(String name) {
				return types.get(name);
			}

			@Override
			public List<ISDMODataFunctionImport> getFunctionImports() {
				return imports;
			}
		};
	}

	public static ISDMODataServiceDocument parseServiceDocument(String json) throws Exception {
		JSONArray sets = new JSONObject(json).getJSONObject("d").getJSONArray("EntitySets");
		final List<ISDMODataCollection> collections = new ArrayList<ISDMODataCollection>();
		for (int i = 0; i < sets.length(); i++) {
			final String href = sets.getString(i);
			collections.add(new ISDMODataCollection() {
				@Override
				public String getHref() {
					return href;
				}
			});
		}
		return new ISDMODataServiceDocument() {
			@Override
			public List<ISDMODataCollection> getAllCollections() {
				return collections;
			}
		};
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/** An element's attribute by its qualified name, or, failing that, ignoring case; null if absent. */
	private static String attribute(Element element, String name) {
		if (element.hasAttribute(name)) {
			return element.getAttribute(name);
		}
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			if (attr.getNodeName().equalsIgnoreCase(name)) {
				return attr.getNodeValue();
			}
		}
		return null;
	}

	private static final class EntityType implements ISDMODataEntityType {
		private final List<ISDMODataProperty> properties = new ArrayList<ISDMODataProperty>();

		EntityType(Element type) {
			for (Element p : elements(type, "Property")) {
				properties.add(new Property(p));
			}
		}

		@Override
		public List<ISDMODataProperty> getProperties() {
			return properties;
		}

		@Override
		public List<ISDMODataProperty> getPropertiesWithAttribute(String attribute, String value) {
			List<ISDMODataProperty> result = new ArrayList<ISDMODataProperty>();
			for (ISDMODataProperty p : properties) {
				if (value.equals(p.getAttribute(attribute))) {
					result.add(p);
				}
			}
			return result;
		}
	}

	private static final class Property implements ISDMODataProperty {
		private final Element element;

		Property(Element element) {
			this.element = element;
		}

		@Override
		public String getName() {
			return element.getAttribute("Name");
		}

		@Override
		public String getType() {
			return element.getAttribute("Type");
		}

		@Override
		public String getLabel() {
			return attribute(element, "sap:label");
		}

		@Override
		public int getListDisplayOrder() {
			String order = attribute(element, "gp:display-order");
			return order == null ? 0 : Integer.parseInt(order.trim());
		}

		@Override
		public String getAttribute(String name) {
			return attribute(element, name);
		}
	}

	private static final class FunctionImport implements ISDMODataFunctionImport {
		private final Element element;
		private final List<ISDMODataParameter> parameters = new ArrayList<ISDMODataParameter>();

		FunctionImport(Element element) {
			this.element = element;
			for (Element p : elements(element, "Parameter")) {
				final String name = p.getAttribute("Name");
				parameters.add(new ISDMODataParameter() {
					@Override
					public String getName() {
						return name;
					}
				});
			}
		}

		@Override
		public String getName() {
			return element.getAttribute("Name");
		}

		@Override
		public String getHTTPMethod() {
			return attribute(element, "m:HttpMethod");
		}

		@Override
		public String getActionFor() {
			return attribute(element, "sap:action-for");
		}

		@Override
		public List<ISDMODataParameter> getParameters() {
			return parameters;
		}
	}
}
