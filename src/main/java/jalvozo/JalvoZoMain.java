package jalvozo;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import jalvozo.error.DDError;

import java.net.UnknownHostException;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entry point with DOM walking and MongoDB connection helpers
 *
 */
public class JalvoZoMain {

	/**
	 * walks feed nodes, a debugging tool
	 * 
	 *
	 */
	public class NodeParser {


		/**
		 * Constructor - walks the nodes (DOM model)
		 * 
		 * @param nodes 
		 */
		public NodeParser(NodeList nodes) {
			// Walks the whole tree during construction, so all output is printed before the
			// constructor returns.
			parse(nodes);
		}



		/**
		 * Parses the nodes starting at depth 0
		 * 
		 * @param nodes
		 */
		public void parse(NodeList nodes) {
			parseNodes(nodes, 0);
		}



		/**
		 * Walks all the nodes, handling element attributes and recursively iterating children.
		 * 
		 * @param nodes
		 * @param depth
		 */
		public void parseNodes(NodeList nodes, int depth) {
			// Handle the attributes of element nodes and
			// recursively parse the children
			int len = nodes.getLength();
			for(int i=0; i<len; i++) {
				Node node = nodes.item(i);
				// Only element nodes have attributes, since other DOM nodes return null from
				// getAttributes. Their children are still walked.
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					String padding = pad(depth * 4);
					// Attributes are indented one level deeper than their element, so at depth 2
					// that is 8 + 4 = 12 spaces.
					parseProperties(node.getAttributes(), "    "+padding);
				}
				// Recursion depth follows the nesting depth of the document.
				parseNodes(node.getChildNodes(), depth + 1);
			}
		}



		/**
		 * Iterates the attributes of a node
		 * 
		 * @param attributesList
		 * @param padding
		 */
		public void parseProperties(NamedNodeMap attributesList, String padding) {
			for(int j=0; j<attributesList.getLength(); j++) {
				Node attribute = attributesList.item(j);
				DDError.out(padding + attribute.getNodeName() + " = " + attribute.getNodeValue());
			}			
		}



		/**
		 * Generates leading spaces/indentation for children (DOM model text output)
		 * 
		 * @param length
		 * @return output string with leading indentation
		 */
		public String pad(int length) {
			if (length==0){
				return "";
			}
			StringBuffer outputBuffer = new StringBuffer(length);
			for (int i = 0; i < length; i++){
				outputBuffer.append(" ");
			}
			return outputBuffer.toString();
		}
	}
	/**
	 * testing purposes
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws UnknownHostException {
		connectToDB();
	}


	/**
	 * testing purposes
	 * 
	 * @throws UnknownHostException
	 */
	public static void connectToDB() throws UnknownHostException {
		// Assumes a MongoDB server on the local machine at the default port.
		MongoClient mongoClient = new MongoClient( "localhost" , 27017 );

		DB db = mongoClient.getDB( "datadentest" );

		Set<String> colls = db.getCollectionNames();

		for (String s : colls) { DDError.out(s); }

		mongoClient.close();
	}

}
