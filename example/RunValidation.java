import com.talrero.ccs.common.ContentValidation;
import com.talrero.ccs.common.ContentValidationException;
import com.talrero.ccs.common.ContentValidationResult;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the configuration server's part for one file: creates the handler by class name, hands it
 * the file's bytes and prints the result.
 * Run: java -cp target/classes example/RunValidation.java <handler class> <file>
 */
public class RunValidation {
	public static void main(String[] args) throws Exception {
		ContentValidation validation = (ContentValidation) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		byte[] contents = Files.readAllBytes(Paths.get(args[1]));
		try {
			ContentValidationResult result = validation.validate(contents);
			System.out.println("status: " + result.getStatus());
			if (result.getMessage() != null) {
				System.out.println("message: " + result.getMessage());
			}
			if (result.getStatus() == 3) {
				System.out.println(new String(result.getContents(), "utf-8"));
			}
		} catch (ContentValidationException e) {
			System.out.println("error: " + e.getMessage() + " (cause: " + e.getCause() + ")");
			System.exit(1);
		}
	}
}
