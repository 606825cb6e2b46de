package evnedor.android.data;

/**
 * A registro with the student it belongs to, as the turnstile screen shows it.
 */
public class RegistroWithAluno {

	private final Registro registro;
	private final Aluno aluno;

	public RegistroWithAluno(Registro registro, Aluno aluno) {
		this.registro = registro;
		this.aluno = aluno;
	}

	public Registro getRegistro() {
		return registro;
	}

	public Aluno getAluno() {
		return aluno;
	}
}
