/*
 * Runs the invoice command-line tool end to end against a portal stub that is started once for the
 * whole class. Each test launches InvoicesTool.main in a child JVM. The child reads its input from
 * a file and writes stdout and stderr together into another file. Both files sit in a per-test
 * temporary folder, which is also the child's working directory. Helpers build invoice XML, write
 * files and create seller-signed documents in-process, giving the tool's commands something to
 * work on. Tests then check the files produced, the output text and the exit code of the last run.
 */
package by.peltelin.edoc.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.peltelin.edoc.client.AvEDoc;
import by.peltelin.edoc.client.EVatService;
import by.peltelin.edoc.portal.EVatPortal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Команды утилиты, запущенные как запускает их invoicetool, против стенд-портала.
 */
public class InvoicesToolTest {

  /**
   * run splits the whole argument string on single spaces, so no value in these flags may contain
   * a space.
   */
  static final String SELLER = "-pubkeyid seller -password seller-pass";
  /**
   * This UNP is the same recipient UNP that invoice() writes, so buyer-side commands address the
   * documents the seller sends.
   */
  static final String BUYER = "-unp 290000002 -pubkeyid buyer -password buyer-pass";

  /**
   * Holds the address returned by the portal start; run puts it in place of each WSDL token in the
   * arguments.
   */
  static String wsdl;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Код завершения последнего запуска.
   */
  int exitCode;

  /**
   * Runs once per class, so every test talks to the same portal and sees documents uploaded by
   * earlier tests.
   */
  @BeforeClass
  public static void startPortal() throws Exception {
    wsdl = EVatPortal.start(0);
  }

  /**
   * For example, invoice("T-1", "ORIGINAL") gives an issuance with number T-1, type ORIGINAL and
   * recipient 290000002.
   */
  static String invoice(String number, String type) {
    return "<issuance><general><number>" + number + "</number><documentType>" + type
        + "</documentType></general><recipient><unp>290000002</unp></recipient></issuance>";
  }

  /**
   * Запуск InvoicesTool.main в отдельной JVM с флагами и настройками утилиты.
   */
  String run(String args) throws Exception {
    // With empty input, the child's first read from standard input reaches end of stream.
    return run(args, "");
  }

  String run(String args, String input) throws Exception {
    // The child uses the same java binary, classpath and avpki.dir as the test JVM. The two
    // --add-exports flags open sun.security.util and sun.security.x509 to classpath code.
    List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
        "-Davpki.dir=" + System.getProperty("avpki.dir"), "-cp", System.getProperty("java.class.path"), InvoicesTool.class.getName()));
    // Two adjacent spaces would produce an empty argument, and a path containing a space would
    // become two arguments.
    cmd.addAll(Arrays.asList(args.replace("WSDL", wsdl).split(" ")));
    // The same stdin.txt and stdout.txt names are reused, so each call overwrites the previous
    // call's input and output.
    File in = new File(tmp.getRoot(), "stdin.txt");
    Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "stdout.txt");
    // Relative paths such as in, out and recv resolve against the temporary folder, because it is
    // the working directory. Merging stderr lets assertions see error messages too.
    Process process = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
        .redirectOutput(out).redirectInput(in).start();
    // waitFor has no timeout. The exit code is kept in a field so a test can check it after run
    // returns.
    exitCode = process.waitFor();
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }

  File file(String path) {
    return new File(tmp.getRoot(), path);
  }

  /**
   * Подписанный продавцом и не отправленный документ.
   */
  File signed(String dir, String number) throws Exception {
    return signed(dir, number, "PUB_KEY_ID=seller;PASSWORD_KEY=seller-pass");
  }

  /**
   * Подписанный ключом из строки входа login и не отправленный документ.
   */
  File signed(String dir, String number, String login) throws Exception {
    // Signing here bypasses the tool. The tool only uploads or verifies the result, and the file
    // name invoice-<number>.sgn.xml matches the -postfix .sgn.xml that the tests pass.
    EVatService service = new EVatService(wsdl, null);
    service.login(login);
    AvEDoc edoc = service.createEDoc();
    edoc.getDocument().load(invoice(number, "ORIGINAL").getBytes(StandardCharsets.UTF_8));
    edoc.sign();
    File file = file(dir + "/invoice-" + number + ".sgn.xml");
    // Directories such as sent or portal do not exist yet when this is first called.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), edoc.getEncoded());
    return file;
  }

  void write(String path, String xml) throws Exception {
    file(path).getParentFile().mkdirs();
    Files.write(file(path).toPath(), xml.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void signAndUploadThenUpdateStatus() throws Exception {
    write("in/a.xml", invoice("T-1", "ORIGINAL"));
    // The XSD path is made absolute because the child resolves relative paths against the
    // temporary folder, not the project.
    run("-signAndUpload -indir in -outdir out -wsdllocation WSDL -xsddir " + new File("xsd").getAbsolutePath() + " " + SELLER);
    assertTrue(file("out/invoice-T-1.sgn.xml").isFile());
    assertTrue(file("out/invoice-T-1.ticket.xml").isFile());

    // T-2 is signed but never uploaded, which is why its status file is expected to end in
    // NOT_FOUND.
    signed("out", "T-2");
    String output = run("-updateStatusDir -indir out -postfix .sgn.xml -wsdllocation WSDL " + SELLER);
    // The date in the name must match four digits, then two and two, separated by underscores, for
    // example invoice-T-1-status-2024_01_31-COMPLETED.xml.
    assertEquals(output, 1, file("out").list((dir, name) -> name.matches("invoice-T-1-status-\\d{4}_\\d\\d_\\d\\d-COMPLETED.xml")).length);
    assertEquals(output, 1, file("out").list((dir, name) -> name.matches("invoice-T-2-status-.*-NOT_FOUND.xml")).length);
    // On the second pass, T-2 is reported as already having a final status, while T-1 is still
    // queried.
    output = run("-updateStatusDir -indir out -postfix .sgn.xml -wsdllocation WSDL " + SELLER);
    assertTrue(output, output.contains("Для документа №T-2 уже был получен конечный статус."));
    assertTrue(output, output.contains("Получение статуса документа №T-1"));
  }

  @Test
  public void receiveThenVerifySignAndUpload() throws Exception {
    run("-upload -in " + signed("sent", "T-3") + " -outdir sent -wsdllocation WSDL " + SELLER);
    String output = run("-receive2Dir -outdir recv -wsdllocation WSDL " + BUYER);
    assertTrue(output, file("recv/invoice-T-3.sgn.xml").isFile());
    assertTrue(file("recv/invoice-T-3.xml").isFile());
    assertTrue(file("recv/last.update.time").isFile());
    // After last.update.time is written, a repeat receive is expected to download nothing.
    output = run("-receive2Dir -outdir recv -wsdllocation WSDL " + BUYER);
    assertFalse(output, output.contains("Скачивание документа"));

    output = run("-verifySignAndUpload -indir recv -wsdllocation WSDL " + BUYER);
    assertTrue(output, file("recv/invoice-T-3.sgn2.xml").isFile());
    assertTrue(output, file("recv/invoice-T-3.ticket.xml").isFile());

    // Signed with the portal key instead of the seller's, so verification has to take the
    // server-signature branch.
    signed("portal", "T-7", "PUB_KEY_ID=portal;PASSWORD_KEY=portal-pass");
    output = run("-verifySignAndUpload -indir portal -wsdllocation WSDL " + BUYER);
    assertTrue(output, output.contains("Проверка подписи сервера"));
  }

  @Test
  public void uploadSignedFile() throws Exception {
    String output = run("-upload -in " + signed("in", "T-4") + " -outdir out -wsdllocation WSDL -readtimeout 30 " + SELLER);
    assertTrue(output, file("out/invoice-T-4.ticket.xml").isFile());

    File commented = signed("in", "T-6");
    // The file is rewritten in place with an XML comment after the declaration, and upload must
    // still accept it.
    write("in/invoice-T-6.sgn.xml", new String(Files.readAllBytes(commented.toPath()), StandardCharsets.UTF_8).replaceFirst("\\?>", "?><!-- ЭСЧФ -->"));
    output = run("-upload -in " + commented + " -outdir out -wsdllocation WSDL " + SELLER);
    assertTrue(output, file("out/invoice-T-6.ticket.xml").isFile());
  }

  @Test
  public void keyAndPasswordReadFromStandardInput() throws Exception {
    // The first line picks the second listed key by its number, and the second line is its
    // password.
    String output = run("-receive2Dir -outdir recv -wsdllocation WSDL -unp 290000002", "2\nbuyer-pass\n");
    assertTrue(output, output.contains("2. buyer - C=BY,O=ООО Покупатель,CN=ООО Покупатель"));
    assertTrue(output, output.contains("Авторизация успешна"));
    // Here the key is chosen by name, and the wrong password must end the process with exit code
    // 1.
    output = run("-receive2Dir -outdir recv -wsdllocation WSDL -unp 290000002", "buyer\nwrong\n");
    assertTrue(output, output.contains("Ошибка авторизации. Неверный пароль ключа 'buyer'."));
    assertEquals(1, exitCode);
  }

  @Test
  public void invoiceFailingSchemaIsNeitherSignedNorSent() throws Exception {
    // The recipient element is removed, and type FIXED is used, so the tool must reject the
    // document before signing or sending.
    write("in/a.xml", invoice("T-5", "FIXED").replace("<recipient><unp>290000002</unp></recipient>", ""));
    String output = run("-signAndUpload -indir in -outdir out -wsdllocation WSDL -xsddir " + new File("xsd").getAbsolutePath() + " " + SELLER);
    assertTrue(output, output.contains("Документ не соответствует требуемой XSD-схеме"));
    assertFalse(file("out/invoice-T-5.sgn.xml").exists());
    assertFalse(output.contains("Документ отправлен"));
  }

  @Test
  public void missingOptionsAndHelp() throws Exception {
    String output = run("-receive2Dir -wsdllocation WSDL");
    assertTrue(output, output.contains("Не указан выходной каталог '-outdir'."));
    assertEquals(1, exitCode);
    // -in is the last token, so it has no value.
    output = run("-upload -in");
    assertTrue(output, output.contains("Отсутствует значение для параметра командной строки -in"));
    // -help is expected to exit with code 1, like the error cases.
    output = run("-help");
    assertTrue(output, output.contains("invoicetool <command> [parameters] [options]"));
    assertEquals(1, exitCode);
  }
}
