/*
 * Builds index templates from an XML file under the RMP root and sends them to Elasticsearch
 * through ESIndexer. checkForUnindexedTemplates parses the file, turns each selected template
 * element into JSON (index patterns, settings, analysis, mappings) and indexes it.
 * getMappingProperties turns field elements into an ESIndexer.Mapping, recursing for nested,
 * object and multi-field children. getChildrenNodes is the shared helper that keeps only direct
 * children of an element. updateReplicaSettings changes the replica count on all existing indices.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESTemplateIndexer {

	private static Logger logger = LogWriter.elasticsearch;
	/**
	 * Resolved once at class load as <RMP root>/conf/es/templates.xml.
	 */
	private static final String TEMPLATE_FILE = RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "es" + File.separator + "templates.xml";

	/**
	 * Function to retrieve the mapping information from ArrayList of field elements,
	 * ArrayList of dynamic mapping elements
	 * and ArrayList of dynamic template elements
	 *
	 * @param fields              - ArrayList of field Elements
	 * @param dynamicMappings     - ArrayList of dynamic mapping Elements
	 * @param dynamicElements     - Arraylist of dynamic template Elements
	 * @return ESIndexer.Mapping object containing all the mapping information
	 */
	public static ESIndexer.Mapping getMappingProperties(ArrayList<Element> fields, ArrayList<Element> dynamicMappings,
			ArrayList<Element> dynamicElements) {
		// Exceptions are caught at the end of this method, so a failure partway returns a mapping
		// holding only the entries added before it.
		ESIndexer.Mapping mappingObject = new ESIndexer.Mapping();
		try {
			for (int i = 0; i < fields.size(); i++) {
				Element field = fields.get(i);
				String name = "", type = "";
				// Every attribute other than name, type and multi-fields is copied verbatim as a
				// mapping parameter. For example, name="title" type="text" analyzer="std" gives
				// field title, type text and parameters {"analyzer":"std"}.
				NamedNodeMap attributeMap = field.getAttributes();
				JSONObject mappingParameters = null;
				ESIndexer.Mapping nestedFieldsMapping = null, multiFieldsMapping = null;
				for (int j = 0; j < attributeMap.getLength(); j++) {
					Node attribute = attributeMap.item(j);
					String attributeName = attribute.getNodeName(), attributeValue = attribute.getNodeValue();
					if (attributeName.equalsIgnoreCase("name")) {
						name = attributeValue;
					} else if (attributeName.equalsIgnoreCase("type")) {
						type = attributeValue;
						// Nested and object types must have a direct "fields" child; otherwise
						// get(0) throws and the rest of this mapping is skipped.
						if(type.equalsIgnoreCase("nested") || type.equalsIgnoreCase("object")) {
							ArrayList<Element> nestedFields = getChildrenNodes(getChildrenNodes(field, "fields").get(0), "field");
							// Recursion passes null for both dynamic lists, so dynamic settings
							// apply only at the top level of a mapping.
							nestedFieldsMapping = getMappingProperties(nestedFields, null, null);
						}
					} else if (attributeName.equalsIgnoreCase("multi-fields")) {
						ArrayList<Element> multiFields = getChildrenNodes(getChildrenNodes(field, "multi-fields").get(0), "field");
						multiFieldsMapping = getMappingProperties(multiFields, null, null);
					} else {
						// Created lazily, so a field with no extra attributes passes null
						// parameters to addField.
						if (mappingParameters == null) {
							mappingParameters = new JSONObject();
						}
						mappingParameters.put(attributeName, attributeValue);
					}
				}
				mappingObject.addField(name, type, mappingParameters, nestedFieldsMapping, multiFieldsMapping);
			}
			if (dynamicMappings != null) {
				for (Element dynamicMapping : dynamicMappings) {
					String name = dynamicMapping.getAttribute("name");
					String type = dynamicMapping.getAttribute("type");
					String value = dynamicMapping.getAttribute("value");
					// Only boolean dynamic mappings are recorded; entries of any other type are
					// silently ignored.
					if (type.equalsIgnoreCase("boolean")) {
						mappingObject.addDynamicMapping(name, Boolean.parseBoolean(value));
					}
				}
			}
			if (dynamicElements != null) {
				for (Element dynamicElement : dynamicElements) {
					String name = dynamicElement.getAttribute("name"),
							matchMappingType = dynamicElement.getAttribute("match_mapping_type"),
							mappingType = dynamicElement.getAttribute("mapping_type");
					mappingObject.addDynamicTemplate(name, matchMappingType, mappingType);
				}
			}
		} catch (Exception e) {
			logger.severe("Exception in ESTemplateIndexer.getMappingProperties: " + LogWriter.getStackTrace(e));
		}
		return mappingObject;
	}

	/**
	 * Checks every template without forcing an update.
	 */
	public static void checkForUnindexedTemplates() {
		checkForUnindexedTemplates(null, false);
	}

	public static void checkForUnindexedTemplates(boolean update) {
		checkForUnindexedTemplates(null, update);
	}

	/**
	 * A null name processes every template in the file, while a non-null name matches
	 * case-insensitively and stops after the first match. A template is sent only if
	 * ESIndexer.templateExistsWithRetry returns false or update is true. Any exception is logged
	 * and ends processing of the remaining templates.
	 */
	public static void checkForUnindexedTemplates(String name, boolean update) {
		logger.info("API called: ESTemplateIndexer.checkForUnindexedTemplates");
		try{
			File file = new File(TEMPLATE_FILE);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while parsing the template file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			Element rootElement = document.getDocumentElement();
			ArrayList<Element> templates = getChildrenNodes(rootElement, "template");
			for (int i = 0; i < templates.size(); i++) {
				JSONObject templateObject = new JSONObject();
				JSONObject settingsObject = new JSONObject();
				JSONObject analysisObject = null, normalizerObject = null, analyzerObject = null;
				Element template = templates.get(i);
				// Each template needs a "template-name" child; if it is missing, get(0) throws and
				// the outer catch stops the loop.
				String templateName = getChildrenNodes(template, "template-name").get(0).getTextContent();
				if((name == null || name.equalsIgnoreCase(templateName)) && (!ESIndexer.templateExistsWithRetry(templateName) || update)) {
					ArrayList<Element> indexPatterns = getChildrenNodes(getChildrenNodes(template, "index-patterns").get(0), "index-pattern");
					JSONArray indexPatternArray = new JSONArray();
					// These two lists are filled only when update is true and stay index-aligned:
					// entry j of mappingTypes is the type for entry j of mappingArrayList.
					ArrayList<String> mappingTypes = new ArrayList<String>();
					ArrayList<ESIndexer.Mapping> mappingArrayList = new ArrayList<ESIndexer.Mapping>();
					for (int j = 0; j < indexPatterns.size(); j++) {
						indexPatternArray.put(indexPatterns.get(j).getTextContent());
					}
					if (getChildrenNodes(template, "indexSettings").size() > 0) {
						ArrayList<Element> indexSettings = getChildrenNodes(template, "indexSettings");
						// If indexSettings is present, shards and replicas are required; a missing
						// or non-numeric value throws NumberFormatException and aborts the whole
						// run.
						Integer shards = Integer.parseInt(indexSettings.get(0).getAttribute("shards")),
								replicas = Integer.parseInt(indexSettings.get(0).getAttribute("replicas"));
						if(indexSettings.get(0).hasAttribute("max_result_window")) {
							settingsObject.put("max_result_window",
									Integer.parseInt(indexSettings.get(0).getAttribute("max_result_window")));
						}
						if(indexSettings.get(0).hasAttribute("max_inner_result_window")) {
							settingsObject.put("max_inner_result_window",
									Integer.parseInt(indexSettings.get(0).getAttribute("max_inner_result_window")));
						}
						settingsObject.put("number_of_shards", shards);
						settingsObject.put("number_of_replicas", replicas);
					}
					if (getChildrenNodes(template, "normalizers").size() > 0) {
						// The analysis object is created by whichever of the normalizers,
						// analyzers, tokenizers or filters sections appears first, and the later
						// sections reuse it.
						analysisObject = new JSONObject();
						ArrayList<Element> normalizers = getChildrenNodes(getChildrenNodes(template, "normalizers").get(0),
								"normalizer");
						normalizerObject = new JSONObject();
						for (int j = 0; j < normalizers.size(); j++) {
							Element normalizer = normalizers.get(j);
							JSONObject temp = new JSONObject();
							String normalizerName = normalizer.getAttribute("name"), normalizerType = normalizer.getAttribute("type");
							temp.put("type", normalizerType);
							if (getChildrenNodes(normalizer, "filters").size() > 0) {
								ArrayList<Element> filters = getChildrenNodes(getChildrenNodes(normalizer, "filters").get(0),
										"filter");
								JSONArray filtersArray = new JSONArray();
								for (int k = 0; k < filters.size(); k++) {
									Element filter = filters.get(k);
									filtersArray.put(filter.getAttribute("name"));
								}
								temp.put("filter", filtersArray);
							}
							normalizerObject.put(normalizerName, temp);
						}
						analysisObject.put("normalizer", normalizerObject);
					}
					if (getChildrenNodes(template, "analyzers").size() > 0) {
						if (analysisObject == null) {
							analysisObject = new JSONObject();
						}
						ArrayList<Element> analyzers = getChildrenNodes(getChildrenNodes(template, "analyzers").get(0),
								"analyzer");
						// Each analyzer becomes {"type", optional "char_filter" list, optional
						// "tokenizer" name, optional "filter" list}, keyed by its name attribute.
						analyzerObject = new JSONObject();
						for (int j = 0; j < analyzers.size(); j++) {
							Element analyzer = analyzers.get(j);
							JSONObject temp = new JSONObject();
							String analyzerName = analyzer.getAttribute("name"), analyzerType = analyzer.getAttribute("type");
							temp.put("type", analyzerType);
							if (getChildrenNodes(analyzer, "character-filters").size() > 0) {
								ArrayList<Element> characterFilters = getChildrenNodes(
										getChildrenNodes(analyzer, "character-filters").get(0), "character-filter");
								JSONArray filtersArray = new JSONArray();
								for (int k = 0; k < characterFilters.size(); k++) {
									Element characterFilter = characterFilters.get(k);
									filtersArray.put(characterFilter.getAttribute("name"));
								}
								temp.put("char_filter", filtersArray);
							}
							if (getChildrenNodes(analyzer, "tokenizer").size() > 0) {
								temp.put("tokenizer", getChildrenNodes(analyzer, "tokenizer").get(0).getAttribute("name"));
							}
							if (getChildrenNodes(analyzer, "token-filters").size() > 0) {
								ArrayList<Element> tokenFilters = getChildrenNodes(
										getChildrenNodes(analyzer, "token-filters").get(0), "token-filter");
								JSONArray filtersArray = new JSONArray();
								for (int k = 0; k < tokenFilters.size(); k++) {
									Element tokenFilter = tokenFilters.get(k);
									filtersArray.put(tokenFilter.getAttribute("name"));
								}
								temp.put("filter", filtersArray);
							}
							analyzerObject.put(analyzerName, temp);
						}
						analysisObject.put("analyzer", analyzerObject);
					}
					if (getChildrenNodes(template, "tokenizers").size() > 0) {
						if (analysisObject == null) {
							analysisObject = new JSONObject();
						}
						ArrayList<Element> tokenizers = getChildrenNodes(getChildrenNodes(template, "tokenizers").get(0),
								"tokenizer");
						JSONObject tokenizersObject = new JSONObject();
						for (int j = 0; j < tokenizers.size(); j++) {
							Element tokenizer = tokenizers.get(j);
							JSONObject tokenizerObj = new JSONObject();
							String tokenizerName = tokenizer.getAttribute("name"), tokenizerType = tokenizer.getAttribute("type"),
									tokenizerPattern = tokenizer.getAttribute("pattern");
							tokenizerObj.put("type", tokenizerType);
							// The pattern is written even when the element has no pattern
							// attribute.
							tokenizerObj.put("pattern", tokenizerPattern);
							tokenizersObject.put(tokenizerName, tokenizerObj);
						}
						analysisObject.put("tokenizer", tokenizersObject);
					}
					if (getChildrenNodes(template, "filters").size() > 0) {
						if (analysisObject == null) {
							analysisObject = new JSONObject();
						}
						ArrayList<Element> filters = getChildrenNodes(getChildrenNodes(template, "filters").get(0), "filter");
						JSONObject filtersObject = new JSONObject();
						for (int j = 0; j < filters.size(); j++) {
							Element filter = filters.get(j);
							JSONObject filterObj = new JSONObject();
							String filterName = filter.getAttribute("name"), filterType = filter.getAttribute("type");
							// min and max are copied as strings, not parsed as numbers.
							if (filter.hasAttribute("min")) {
								filterObj.put("min", filter.getAttribute("min"));
							}
							if (filter.hasAttribute("max")) {
								filterObj.put("max", filter.getAttribute("max"));
							}
							filterObj.put("type", filterType);
							filtersObject.put(filterName, filterObj);
						}
						analysisObject.put("filter", filtersObject);
					}
					// Settings and analysis are added only when non-empty, so a template with none
					// of these sections is sent without a settings block.
					if (analysisObject != null) {
						settingsObject.put("analysis", analysisObject);
					}
					if (settingsObject.length() > 0) {
						templateObject.put("settings", settingsObject);
					}
					if (getChildrenNodes(template, "mappings").size() > 0) {
						ArrayList<Element> mappings = getChildrenNodes(getChildrenNodes(template, "mappings").get(0), "mapping");
						JSONObject mappingsObject = new JSONObject();
						for (int j = 0; j < mappings.size(); j++) {
							Element mapping = mappings.get(j);
							String type = mapping.getAttribute("type");
							// Every mapping must have a direct "fields" child, whereas
							// dynamic-mappings and dynamic-templates are optional and are passed
							// as null when absent.
							ArrayList<Element> fields = getChildrenNodes(getChildrenNodes(mapping, "fields").get(0), "field");
							ArrayList<Element> dynamicMappings = null, dynamicElements = null;
							ArrayList<Element> dynamicMappingsNode = getChildrenNodes(mapping, "dynamic-mappings");
							if (dynamicMappingsNode.size() > 0) {
								dynamicMappings = getChildrenNodes(dynamicMappingsNode.get(0), "dynamic-mapping");
							}
							ArrayList<Element> dynamicElementsNode = getChildrenNodes(mapping, "dynamic-templates");
							if (dynamicElementsNode.size() > 0) {
								dynamicElements = getChildrenNodes(dynamicElementsNode.get(0), "dynamic-template");
							}
							ESIndexer.Mapping mappingObject = getMappingProperties(fields, dynamicMappings, dynamicElements);
							// The Mapping's string form is parsed back into a JSONObject so it
							// nests as an object under its type key, not as a string.
							mappingsObject.put(type, new JSONObject(mappingObject.toString()));
							if(update) {
								mappingTypes.add(type);
								mappingArrayList.add(mappingObject);
							}
						}
						templateObject.put("mappings", mappingsObject);
					}
					templateObject.put("index_patterns", indexPatternArray);
					// The template is sent before any mapping update, so indices created
					// afterwards pick up the new template.
					ESIndexer.indexTemplateWithRetry(templateName, templateObject);
					// Each collected mapping is pushed to every index pattern. For example, 2
					// mappings and 3 patterns give 6 updateMapping calls. The lists are empty when
					// update is false, so nothing runs then.
					for(int j = 0; j < mappingArrayList.size(); j++) {
						for(int k = 0; k < indexPatternArray.length(); k++) {
							ESIndexer.updateMapping(indexPatternArray.getString(k), mappingTypes.get(j), mappingArrayList.get(j));
						}
					}
					if(name != null) {
						break;
					}
				}
			}
		} catch(Exception e) {
			logger.severe("Exception in ESTemplateIndexer.checkForUnindexedTemplates: " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * getElementsByTagName returns all descendants in document order, so the filter keeps only
	 * elements whose parent is this element. For example, nested "field" elements inside an object
	 * field are not returned for the outer "fields" element. Returns an empty list when there is
	 * no match.
	 */
	private static ArrayList<Element> getChildrenNodes(Element parent, String tagname) {
		ArrayList<Element> firstLevelChildren = new ArrayList<Element>();
		NodeList children = parent.getElementsByTagName(tagname);
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getParentNode().isSameNode(parent)) {
				firstLevelChildren.add((Element) children.item(i));
			}
		}
		return firstLevelChildren;
	}

	public static void updateReplicaSettings(int replica) {
		logger.info("API called: ESTemplateIndexer.updateReplicaSettings");
		try {
			JSONObject replicaSetting = new JSONObject();
			replicaSetting.put("index", new JSONObject().put("number_of_replicas", replica));
			// Sends {"index":{"number_of_replicas":replica}} as a dynamic settings update
			// targeting "_all".
			UpdateDynamicSettings.updateSettings("_all", replicaSetting);
		} catch(Exception e) {
			logger.severe("Exception in ESTemplateIndexer.updateReplicaSettings: " + LogWriter.getStackTrace(e));
		}
	}
}
