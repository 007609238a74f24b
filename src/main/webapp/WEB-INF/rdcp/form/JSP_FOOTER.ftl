</form>
